/*
 * Wraps either a multipart request or a plain servlet request and forwards parameter lookups to
 * whichever one was supplied.
 */
package sand.depot.tool.system;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import com.oreilly.servlet.MultipartRequest;

/**
 * 把普通请求和二进制(multipart)请求统一成Request,供SystemKit.buildBizObject读取参数
 */
public class MultiRequest implements Request {

	private MultipartRequest multipartRequest;

	private HttpServletRequest request;

	public MultiRequest(MultipartRequest multipartRequest) {
		this.multipartRequest = multipartRequest;
	}

	public MultiRequest(HttpServletRequest request) {
		this.request = request;
	}

	public Enumeration getParameterNames() {
		// Only the field from the constructor used is set; a null argument to either constructor
		// leaves both fields null, and this call then throws NullPointerException.
		if (multipartRequest != null) {
			return multipartRequest.getParameterNames();
		}
		return request.getParameterNames();
	}

	public String[] getParameterValues(String name) {
		if (multipartRequest != null) {
			return multipartRequest.getParameterValues(name);
		}
		return request.getParameterValues(name);
	}
}
