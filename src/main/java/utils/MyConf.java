package utils;

/*程序的设置*/
public class MyConf {
	/*升级服务器的地址，以"/"结尾*/
	public static String rootSite="http://localhost:8000/";
	/*服务器上最新版本号文件的地址*/
	public static String updateURL=rootSite+"ver";
}
