/*
 * Holds one step of an update sequence as four strings set once by the constructor; it is
 * serializable so it can be stored in updateClass's map.
 */
package utils.update;

import java.io.Serializable;

/*更新序列中的一条更新语句*/
public class updateData implements Serializable {
	public String UpdateType;//"copy"或"cmd"
	public String UpdateFileName;
	public String UpdateFileFold;
	public String UpdateCMD;

	public updateData(String UpdateType,String UpdateFileName,String UpdateFileFold,String UpdateCMD){
		this.UpdateType=UpdateType;
		this.UpdateFileName=UpdateFileName;
		this.UpdateFileFold=UpdateFileFold;
		this.UpdateCMD=UpdateCMD;
	}
}
