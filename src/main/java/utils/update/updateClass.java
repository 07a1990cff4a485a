/*
 * Saves a whole update sequence to a file with Java serialization and reads it back, so the map of
 * steps and everything in it travels together. Both methods print and swallow any failure, so a
 * failed read gives null and a failed write gives no signal. The read returns a new instance and
 * leaves the one it is called on unchanged.
 */
package utils.update;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/*更新序列文件，以UpdateFileName为键保存updateData*/
public class updateClass implements Serializable {
	public HashMap sequence=new HashMap();

	/*将更新序列写入文件*/
	public void saveUpdate(String file){
		try{
			ObjectOutputStream out=new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(this);
			out.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*从文件读出更新序列，失败时返回null*/
	public updateClass getUpdateClass(String file){
		try{
			ObjectInputStream in=new ObjectInputStream(new FileInputStream(file));
			updateClass up=(updateClass)in.readObject();
			in.close();
			return up;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
