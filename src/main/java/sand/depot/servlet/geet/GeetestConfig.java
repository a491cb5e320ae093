/*
 * Holds a Geetest id and key as private constants and returns them through two static getters.
 */
package sand.depot.servlet.geet;

public class GeetestConfig
{
    //gt填入自己的id
    private static final  String geetest_id = "YOUR_GEETEST_ID";
    //gtkey填入自己的key
    private static final String geetest_key = "YOUR_GEETEST_KEY";
    public static final String getGeetest_id(){
        return geetest_id;
    }

    public static final String getGeetest_key(){
        return geetest_key;
    }
}
