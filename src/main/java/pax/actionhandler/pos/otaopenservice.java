/*
 * Serves terminal HTTP calls in a token-based session. signIn looks up the terminal by serial
 * number. On success it mints a random UUID token, caches a session holding the serial and token
 * under that token, and returns the token. For every other method except shakehand, checkIn and
 * qryVersion, initial reads the token parameter, loads the cached session into var and rejects the
 * call with ERROR_TOKEN unless the tokens match. qryOta then takes the serial from that session to
 * ask a remote firmware service for a newer release.
 */
package pax.actionhandler.pos;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import pax.model.RsaKey;
import pax.model.SessionVar;
import pax.model.json.InCmd;
import pax.service.CacheService;
import pax.service.pos.TerminalService;
import pax.util.Strings;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;
import sand.actionhandler.open.ServiceClient;
import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.basic.Global;

import tool.dao.BizObject;

@AccessControl("no")
public class otaopenservice extends ActionHandler {

	public otaopenservice(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		this._needlog = false;
	}

	/**
	 * Session for the current call, set either by initial from the cache or by signIn; qryOta
	 * depends on it being loaded first.
	 */
	SessionVar var;
	InCmd incmd;
	RsaKey rsakey;

	static Logger logger = Logger.getLogger(otaopenservice.class);

	protected BizObject getTerminal(String sn, String version, String token) {
		TerminalService terminalService = TerminalService.getInstance();
		BizObject terminal = terminalService.getTerminalBySN(sn, version,
				this.getRemoteIP(), token);
		return terminal;
	}

	/**
	 * Passes only when a session was found and its stored token equals the given one; any other
	 * case, such as no session found for the token, ends in ERROR_TOKEN.
	 */
	private void checkToken(String token) {
		if (var != null && var.getToken() != null
				&& token.equals(var.getToken())) {
			return;
		}
		logger.info("!!!!!!!!    error token " + token);
		throw new OpenServiceException(OpenError.ERROR_TOKEN);
	}

	@Override
	protected void initial() {
		if (this.getCurMethod().equals("shakehand"))
			return;
		if (this.getCurMethod().equals("signIn"))
			return;
		if (this.getCurMethod().equals("checkIn"))
			return;
		if (this.getCurMethod().equals("qryVersion"))
			return;
		// A blank token skips the cache lookup, so var stays null on a fresh handler and
		// checkToken rejects the call.
		String token = this.getParameter("token");
		if (!Strings.isBlank(token)) {
			var = (SessionVar) CacheService.getInstance().getObj(token, 9000);
		}
		checkToken(token);
	}

	@Ajax
	public BizObject signIn() {
		String sn = this.getParameter("sn");
		String version = "";
		logger.info("sn is " + sn);
		// The token is created before the lookup because getTerminal passes it on together with
		// the serial and the caller's IP.
		String token = UUID.randomUUID().toString();
		BizObject terminal = getTerminal(sn, version, token);
		// Any respcode other than "0000" is mapped through Global.getCode and thrown, so a failed
		// lookup never caches a session.
		if (!terminal.getString("respcode").equals("0000")) {
			throw new OpenServiceException(Global.getCode(terminal.getString("respcode")));
		}
		var = new SessionVar();
		var.setSn(sn);
		var.setToken(token);
		// Keyed by the token itself, with the same 9000 argument that initial uses when reading it
		// back.
		CacheService.getInstance().setObj(token, var, 9000);
		BizObject b = OpenError.SUCCESS.toBiz();
		b.set("token", token);
		return b;
	}

	@Ajax
	public BizObject qryVersion() throws InterruptedException {
		BizObject b = OpenError.SUCCESS.toBiz();
		b.set("author", "acme");
		b.set("version", "1.8.3");
		return b;
	}

	@Ajax
	public BizObject qryOta() throws InterruptedException {
		Map obj = new HashMap();
		// The serial comes from the cached session, not from the request, so a caller can only
		// query the terminal it signed in as.
		obj.put("terminal_sn", var.getSn());
		obj.put("is_release", this.getParameter("is_release"));
		obj.put("version_code", this.getParameter("version_code"));
		BizObject t = ServiceClient.getInstance().execute(
				"open.FirmwareOpenService.queryNewFirmware", obj);
		return t;
	}

}
