/*
 * Exposes request handlers for file and lookup operations. The two merge handlers send a fixed
 * list of five hex identifiers to CacheService under the type "paxfile" and return the elapsed
 * milliseconds plus the resulting identifier. The download handler passes two request parameters
 * to MongoFileService, which writes the file into the response. The three login handlers read the
 * "downloaders" pick list from different ServiceClient instances. The health handler returns the
 * success JSON, and the test handler adds a code to the list kept by Global.
 */
package pax.actionhandler.basic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pax.service.CacheService;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.ServiceClient;
import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.basic.Global;

@AccessControl("no")
public class PlmAH extends ActionHandler {


    /**
     * 构造函数
     */
    public PlmAH(HttpServletRequest _request, HttpServletResponse _response) {
        super(_request, _response);
    }

    @Ajax
    public String merge() {
        // The start time is taken before the list is built, so the reported time covers the whole
        // merge.
        long ctm = System.currentTimeMillis();

        List<String> l = new ArrayList<String>();

        l.add("022147F858EA54631C18EF6AADCA08E8326BC66CA4E45EDBCE86F70661DB7317");
        l.add("D34E3F38015F0320DB8523331FE83D79F50C0F40478FC26F8B8762BA3391CEC1");
        l.add("BBF035D00CED17B7A8DE801A00196F7B5777E196E7EB56FBCDD3A441DFD3DEA4");
        l.add("AF858E45A8E4F5B6387DF83DA0EECF49A70C91DEC1911BCF1531990F70FFDDFA");
        l.add("CFFDF750380B9E13E1056E8C78FE4E8ED7B4D5D53C377D362850840CC9934806");

        // If mergeFiles throws IOException, sha2 stays empty and the reply holds only the elapsed
        // time and two spaces, e.g. "153  ".
        String sha2 = "";
        try {
            sha2 = CacheService.getInstance().mergeFiles(l, "paxfile");
            System.out.println("sha2 is " + sha2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The reply is "<elapsed ms>  <sha2>"; a merge taking 153 ms gives "153  " followed by the
        // identifier.
        return (System.currentTimeMillis() - ctm) + "  " + sha2;
    }

    @Ajax
    public String test() {
        // Nothing here removes entries, so each call adds the same code again to the shared list.
        Global.getCodeList().add(OpenError.ERROR_BADCMD);
        return Global.getCodeList().size() + "";
    }

    public void download() throws IOException {
        // The "sha2" and "type" parameters are passed on unchecked; output goes to the response,
        // so nothing is returned.
        MongoFileService.getFile(getParameter("sha2"), getParameter("type"), _response);
    }

    @Ajax
    public String login() {
        // This uses the default client instance; login2 and login3 differ only in asking for the
        // "account" and "ywpt" instances.
        List downloaders = ServiceClient.getInstance().getPickList("downloaders");
        return downloaders.toString();
    }

    @Ajax
    public String login2() {
        List downloaders = ServiceClient.getInstance("account").getPickList("downloaders");

        return downloaders.toString();
    }

    @Ajax
    public String health() {
        return OpenError.SUCCESS.getJson();
    }

    @Ajax
    public String login3() {
        List downloaders = ServiceClient.getInstance("ywpt").getPickList("downloaders");

        return downloaders.toString();
    }

    @Ajax
    public String merge2() {
        long ctm = System.currentTimeMillis();

        List<String> l = new ArrayList<String>();

        l.add("022147F858EA54631C18EF6AADCA08E8326BC66CA4E45EDBCE86F70661DB7317");
        l.add("D34E3F38015F0320DB8523331FE83D79F50C0F40478FC26F8B8762BA3391CEC1");
        l.add("BBF035D00CED17B7A8DE801A00196F7B5777E196E7EB56FBCDD3A441DFD3DEA4");
        l.add("AF858E45A8E4F5B6387DF83DA0EECF49A70C91DEC1911BCF1531990F70FFDDFA");
        l.add("CFFDF750380B9E13E1056E8C78FE4E8ED7B4D5D53C377D362850840CC9934806");

        String sha2 = "";
        try {
            // This works the same as merge but calls mergeFiles2.
            sha2 = CacheService.getInstance().mergeFiles2(l, "paxfile");
            System.out.println("sha2 is " + sha2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (System.currentTimeMillis() - ctm) + "  " + sha2;
    }

}
