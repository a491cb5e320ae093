/*
 * A lighter startup listener. On start it sets a fixed server name, "dog", and the OS type,
 * connects MongoDB from Global settings and starts a daemon Timer. On shutdown it cancels that
 * timer and shuts down log4j. It builds no relational pool.
 */
package sand.depot.servlet.system;

import java.util.Date;
import java.util.Timer;

import javax.naming.InitialContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;

import tool.dao.DBPool;

public class FrontContextListener implements ServletContextListener
{
    /**
     * Static, but assigned and read through this, so all instances share one timer.
     */
    private static Timer timer = null;

    static Logger logger = Logger.getLogger(FrontContextListener.class);
    DataSource ds = null;

    public void init(ServletContextEvent event)
    {
        // Any exception is printed and swallowed, so a Mongo failure does not stop startup.
        try
        {
            InitialContext initContext = new InitialContext();
            String servername = "dog";
            System.out.println("server " + servername);

            logger.info("server name is " + servername);
            if (servername != null)
            {
                ActionHandler.SERVERNAME = servername;
            }
            else
            {
                ActionHandler.SERVERNAME = "default";
            }
            System.out.println("os name is " + System.getProperty("os.name"));
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") == 0)
            {
                ActionHandler.OS_TYPE = "windows";
            }
            else
            {
                ActionHandler.OS_TYPE = "linux";
            }

            // Uses only mongodb_ip, with no fallback to mongodb_uri as in ContextListener.
            DBPool.initMongoDB(Global.mongodb_ip, Global.mongodb_name);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.out.println("Initialization finished " + new Date());
        logger.info("Initialization finished " + new Date());
    }

    public void contextInitialized(ServletContextEvent event)
    {
        init(event);
        // A daemon timer does not keep the JVM alive on its own.
        this.timer = new Timer(true);
        event.getServletContext().log("定时器已启动");
        System.out.println("定时器已启动");
        event.getServletContext().log("已经添加任务调度表");
        if (ActionHandler.SERVERNAME.equals("erp"))
        {
        }
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        System.out.println("begin destroy...");
        // Requires contextInitialized to have run first. Otherwise timer is null here.
        this.timer.cancel();
        this.timer.purge();
        event.getServletContext().log("定时器销毁");
        System.out.println("定时器销毁");

        // Shuts down log4j, so logging through log4j after this point is not expected to be
        // output.
        Logger.shutdown();
        Logger.getRoot();
        Category.shutdown();
        System.out.println("Logger 销毁");
    }
}
