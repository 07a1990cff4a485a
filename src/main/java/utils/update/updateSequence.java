/*
 * Checks a server for a newer version, downloads an update archive and later applies it from the
 * working directory. run waits, then compares the local ver file with the version text served at
 * MyConf.updateURL, and if the server is newer it saves update.zip. doUpdate runs only if that zip
 * exists and the user confirms: it unpacks it, loads the update sequence from update/updateClass,
 * performs each copy or command entry and then replaces the ver file. While doUpdate runs, a
 * waiting dialog is shown and printDot appends a dot to its label every second until its dialog
 * reference is cleared.
 */
package utils.update;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;

import utils.MyConf;

public class updateSequence extends Thread {
	/**
	 * needUpdate rejects version strings whose length differs from this value, which is 5.
	 */
	public final static int verLen="0.0.0".length();
	private HashMap sequence=new HashMap();
	
	/*返回服务器上最新文件的版本号*/
	private String getServerVer(String updateUrl) {
        String re="";
		try{
			URL MyURL = new URL(updateUrl);
            URLConnection con = MyURL.openConnection();
            InputStreamReader ins = new InputStreamReader(con.getInputStream());
            BufferedReader in = new BufferedReader(ins);
            StringBuffer sb = new StringBuffer();
            String str;
            while ((str = in.readLine()) != null) {
                sb.append(str);
            }
            // Lines are joined without separators, so a one-line response yields the version text
            // unchanged.
            re=sb.toString();
            in.close();
            return re;
		}catch (ConnectException e1) {
			e1.printStackTrace();
			// These marker strings are not verLen long, so needUpdate treats a failed request as
			// no update.
			return "connect error";
		} catch(Exception e){
			e.printStackTrace();
			return "Exception";
		}
	}

    /*获取本地文件的版本号*/
    public String getLocalVer(String localVerFile){
        String re="";
        try{
            // Reads the first line of the file ver in the working directory; on an empty file
            // readLine gives null, which falls through to return the empty string.
            BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream("ver")));
            re=br.readLine();
            br.close();
            if(re!=null){
                return re;
            }
        }catch(Exception e){
            e.printStackTrace();
            re="";
        }
            return re;
    }

	/*判断服务器版本是否比本地版本新*/
	public boolean needUpdate(){
		String localVer=getLocalVer("ver");
		String serverVer=getServerVer(MyConf.updateURL);
		if(serverVer==null||serverVer.length()!=verLen)return false;
		if(localVer==null||localVer.length()!=verLen)return false;
		// Plain string order works for versions of equal length: server 1.2.4 against local 1.2.3
		// first differs at the last character, which gives a positive result and true.
		if(serverVer.compareToIgnoreCase(localVer)>0)return true;
		return false;
	}

	/*从服务器下载需要更新的文件*/
	public boolean getUpdateFiles(String updateZipURL){
		try{
			URL url = new URL(updateZipURL);
            String localUpdateFiles = "update.zip";//自己本地的文件名
            
            HttpURLConnection httpurl = (HttpURLConnection)
                 url.openConnection();
            httpurl.connect();
            BufferedInputStream in = new BufferedInputStream(
                  httpurl.getInputStream());
            // Saves to update.zip in the working directory and overwrites any earlier download;
            // doUpdate looks for exactly this name.
            FileOutputStream out = new FileOutputStream(localUpdateFiles);
            byte[] buf = new byte[1024];
            int size = 0;
            while ((size = in.read(buf)) != -1) {
                out.write(buf, 0, size);
            }
            in.close();
            out.flush();
            out.close();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/*根据更新序列进行更新*/
    /*每一条更新语句格式如下:cmd, "", "", "cmd", */
	public boolean doUpdate(){
		//首先判断update.zip是否存在
		if(new File("update.zip").exists()){
			if(JOptionPane.showConfirmDialog(null,"检测到升级文件，是否升级？","确认",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
				return false;
			waitingUpdateDialog showDialog=new waitingUpdateDialog(null,"升级开始...","升级软件");
			showDialog.start();
			printDot dot=new printDot(showDialog);
			dot.start();
			File updateFold = new File("update");//将本地原有的update目录中的文件清空，以便解压update.zip文件
			// Clearing the old update folder keeps files left from an earlier update out of this
			// run.
			if (updateFold.exists() && updateFold.isDirectory())deleteFold(updateFold);
			showDialog.setLabel("开始解压文件...");
            // Unpacking into the working directory puts entries prefixed with update/ into the
            // update folder that the steps below read.
            if(!ZipUtil.unZip("update.zip","./"))return false;
			showDialog.setLabel("解压完成，开始升级...");
			File sequenceClassFile=new File("update/updateClass");
			
			if(!sequenceClassFile.exists())return false;
			updateClass up=new updateClass().getUpdateClass("update/updateClass");
			if(up==null)return false;
			sequence=up.sequence;
			
			// HashMap iteration order is unspecified, so the steps cannot rely on running in
			// insertion order.
			Iterator it = sequence.keySet().iterator();
			updateData d=null;
			while (it.hasNext()) {
				showDialog.setLabel("正在执行升级序列...");
					Object key = it.next();
					d=(updateData )sequence.get(key);
					if(d!= null){
						if(d.UpdateType.equalsIgnoreCase("copy")){
								try{
								// Moves the file: the copy in update is deleted once written, and
								// any existing target is overwritten.
								if(!copyFile(new File("update"+File.separator+d.UpdateFileName),new File(d.UpdateFileFold+File.separator+d.UpdateFileName),true))return false;
								}catch(Exception e){
									e.printStackTrace();
									return false;
								}
						}
						if(d.UpdateType.equalsIgnoreCase("cmd")){
							try{
							// exec starts the command and returns without waiting, so later steps
							// may run while it is still going.
							Runtime.getRuntime().exec(d.UpdateCMD);
							}catch(Exception e){
								e.printStackTrace();
								return false;
							}
						}
					}
				}
			try{
				showDialog.setLabel("开始删除残留文件...");
				File updateZip = new File("update.zip");
				if (updateZip.exists())updateZip.delete();
				showDialog.setLabel("开始升级版本号...");
				// Runs only after the sequence loop ends without an early return, so the local
				// version advances only then; a failure here is only logged.
				copyFile(new File("update"+File.separator+"ver"),new File("ver"),false);
			}catch(Exception e){
				e.printStackTrace();
			}
			showDialog.setLabel("升级完成，正在重新启动程序...");
			showDialog.disposeDialog();
			showDialog=null;
			// Clearing this field ends the printDot loop within about a second.
			dot.theDialog=null;
			return true;
		}
		System.out.print("No update.zip found");
		return false;
	}

    public class printDot extends Thread{
        /**
         * Declared volatile so that the null written by doUpdate on another thread is seen and
         * stops the loop.
         */
        volatile waitingUpdateDialog theDialog=null;
        public printDot(waitingUpdateDialog w){
                theDialog=w;
            }
        public void run(){
            while(theDialog!=null){
                try{
                Thread.sleep(1000);
                // The field is read into a local once, so a null set between the check and the
                // label update is never dereferenced.
                waitingUpdateDialog w=theDialog;
                if(w!=null)w.setLabel(w.getLabel()+".");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

	/*从源文件拷贝到目标文件*/
	public static boolean copyFile(File oFile, File tFile,boolean delFile) throws  FileNotFoundException {
         // A missing source is reported by exception, while an IOException during copying returns
         // false.
         if(!oFile.exists()) {
          throw new FileNotFoundException("file["+oFile.getName()+"]   not   found!");
         }
         try{
         byte [] b=new byte[1024];
         int readLen=0;
         FileInputStream fin =new FileInputStream(oFile);
         FileOutputStream fout = new FileOutputStream(tFile);
         while( (readLen = fin.read(b,0,b.length)) != -1) 
          fout.write(b,0,readLen); 
         fin.close();
         fout.close();
         if(delFile)oFile.delete();
         }catch (IOException   ex){
          ex.printStackTrace();
          return false;
         }
       return true;
    }

	/*删除目录*/
	public void deleteFold(File path){
		// Deletes depth-first because File.delete does not remove a directory that still has
		// children.
		if (!path.exists()) return; 
		if (path.isFile()) { 
			path.delete();  
			return; 
			} 
		File[] files = path.listFiles(); 
		for (int i = 0;i < files.length;i ++) { 
			deleteFold(files[i]); 
		} 
			path.delete(); 
	}

    public void run(){
        try{
            // Waits 100 seconds before checking; this path only downloads the archive, and
            // doUpdate applies it on a later call.
            Thread.sleep(100000);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        System.out.println("Update start...");
        updateSequence myUpdate=new updateSequence();
        if(myUpdate.needUpdate()){
            System.out.println("Need update");
            if(myUpdate.getUpdateFiles(MyConf.rootSite+"update.zip")){
                System.out.println("download success");
            }
        }else{
            System.out.println("update false");
        }
    }

	public void genTestUpdateClass(){
		updateClass up=new updateClass();
		updateData u1=new updateData("copy","songs","../bin/resource","");
		// Entries are keyed by file name, so a second entry with the same name replaces the first.
		up.sequence.put(u1.UpdateFileName,u1); 
		up.saveUpdate("updateClass");
	}
	
	public static void main(String[] args) {
		new updateSequence().genTestUpdateClass();
	}
}
