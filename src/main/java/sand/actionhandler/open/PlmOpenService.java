/*
 * Open-service handler whose one method blocks the request thread for 30 seconds before replying,
 * which lets client timeout handling be exercised.
 */
package sand.actionhandler.open;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlmOpenService extends MyOpenService {
	public PlmOpenService(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
	}
	/* 模拟接口超时30秒	*/
	public String testTimeOut() throws InterruptedException
	{
		Thread.sleep(30*1000);//30秒
		return "{'overtime':'1'}";
	}
}
