/*
 * Packs a directory tree into a zip archive and unpacks an archive into a target directory,
 * reporting success as a boolean instead of throwing. doZip opens the output stream and hands it
 * to compress, which recurses through folders and writes one entry per regular file. unzipFile
 * walks the entries in order, rejects any entry whose canonical path leaves the target directory,
 * and creates parent folders as needed before copying each entry's bytes.
 */
package utils.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    public static boolean unZip(String srcZip,String dstFold){
        // Only reorders the arguments, since unzipFile takes the target directory first.
        return unzipFile(dstFold,srcZip);
    }

    public static boolean doZip(String srcFold,String dstZip){
        try{
            ZipOutputStream zos=new ZipOutputStream(new FileOutputStream(new File(dstZip)));
            // With the empty starting context, entry names begin with the source folder's own
            // name: a folder update holding a.txt yields the entry /update/a.txt.
            compress(zos,new File(srcFold),"");
            zos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void compress(ZipOutputStream zos,File file,String context) throws IOException{
        if(file.isFile()){
            // The whole file is read into one array sized from its length, so each file must fit
            // in memory and within the int range.
            byte[] by = new byte[(int) file.length()];
            FileInputStream is=new FileInputStream(file);
            is.read(by);
            is.close();
            ZipEntry ze= new ZipEntry(context + file.getName());
            zos.putNextEntry(ze);
            zos.write(by);
            zos.closeEntry();
        }else if(file.isDirectory()){
            File[]files=file.listFiles();
            // listFiles returns null when a directory cannot be listed, and such a folder adds no
            // entries.
            if(files!=null)
                for(int index=0;index < files.length;index++)
                    compress(zos,files[index],context+"/"+file.getName()+"/");
        }
    }

    public static boolean unzipFile(String targetPath,String zipFilePath)  {
        //zipFilePath 是zip文件路径，targetPath是zip解压后存放的目录
        try{
            File zipFile = new File(zipFilePath);
            InputStream is = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(is);

            ZipEntry entry = null;
            // The canonical form resolves .. segments and links, so the startsWith check below
            // compares real locations.
            Path target=new File(targetPath).getCanonicalFile().toPath();
            System.out.println("开始解压:"+zipFile.getName()+"...");
            while((entry=zis.getNextEntry())!= null){
                String zipPath= entry.getName();

        try{
            // An entry like ../x resolves outside the target and the IOException is caught below;
            // the stream is closed and the unzip reports false, while entries already written stay
            // on disk.
            if(!new File(targetPath+File.separator+zipPath).getCanonicalFile().toPath().startsWith(target))
                throw new IOException(zipPath);
            if(!entry.isDirectory()){
                File file = new File(targetPath+File.separator+zipPath);
                if(!file.exists()){
                    File pathDir=file.getParentFile();
                    pathDir.mkdirs();
                    file.createNewFile();
                }
                FileOutputStream fos= new FileOutputStream(file);
                int bread;
                // Copies one byte at a time, and read returns -1 at the end of the current entry
                // rather than the whole archive.
                while((bread=zis.read())!=-1){
                    fos.write(bread);
                }
                fos.close();
            }else{
                    File zipFolder=new File(targetPath+File.separator+zipPath);
                    if(!zipFolder.exists()){
                        zipFolder.mkdirs();
            }
        }

                       System.out.println("成功解压:"+zipPath);

        }catch (Exception e) {
              System.out.println("解压"+zipPath+"失败");
              zis.close();
              return false;
                    }

            }
            zis.close();
            is.close();
            System.out.println("解压结束");
            return true;
        }catch (Exception e) {
        e.printStackTrace();
        return false;
        }
    }

    public static void main(String[] args){
        doZip("d:\\update","d:\\update.zip");
        unzipFile("d:\\222","d:\\update.zip");
    }
}
