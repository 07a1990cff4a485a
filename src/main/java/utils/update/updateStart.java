/*
 * Quits once a pending update is applied; otherwise starts the background update check.
 */
package utils.update;

/*程序启动时：先应用已下载的升级文件，否则在后台检查升级*/
public class updateStart {
	public static void main(String[] args){
		updateSequence update=new updateSequence();
		if(update.doUpdate())System.exit(0);
		update.start();
	}
}
