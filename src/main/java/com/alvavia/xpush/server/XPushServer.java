/*
 * Starts the push server from a service definition file, keeps a license timer running, serves an
 * embedded Jetty web console, and waits until the publisher service stops. main loads
 * xpush_config.xml from conf under xpush.home, looks up the Publisher service of the PushServer
 * manager, schedules LicenseTask and starts the console. It then polls isRunning once a second and
 * stops the web server when polling ends. shutdown looks up the same service and asks it to shut
 * down, and stop delegates to it. The DaemonRunnable callbacks do nothing and report success.
 */
package com.alvavia.xpush.server;

import com.nexacro.xapi.license.InvalidLicenseException;
import com.alvavia.xpush.fw.service.publish.TobePublisherService;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherService;
import com.alvavia.xpush.service.webManagement.MobileMessageSave;
import com.alvavia.xpush.service.webManagement.MobileMessageSearch;
import com.alvavia.xpush.service.webManagement.MobileUserImport;
import com.alvavia.xpush.service.webManagement.MobileUserSave;
import com.alvavia.xpush.service.webManagement.MobileUserSearch;
import com.alvavia.xpush.service.webManagement.ReliableMessageSave;
import com.alvavia.xpush.service.webManagement.ReliableMessageSearch;
import com.alvavia.xpush.service.webManagement.ReliableUserTopicImport;
import com.alvavia.xpush.service.webManagement.ReliableUserTopicSave;
import com.alvavia.xpush.service.webManagement.ReliableUserTopicSearch;
import com.alvavia.xpush.service.webManagement.WebLogin;
import com.alvavia.xpush.service.webMonitor.MonitorConfiguration;
import com.alvavia.xpush.service.webMonitor.MonitorInformation;
import com.alvavia.xpush.service.webMonitor.MonitorLog;
import com.alvavia.xpush.service.webMonitor.MonitorLogin;
import com.alvavia.xpush.service.webMonitor.MonitorLogout;
import com.alvavia.xpush.service.webMonitor.MonitorMonitoring;

import java.util.Timer;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.servlet.MultiPartFilter;

public class XPushServer implements DaemonRunnable {
    
    static Logger log4jLogger = Logger.getRootLogger();
    
    /**
     * Loading the definitions creates the services that main and shutdown later look up by name;
     * if loading fails, the constructor throws and main exits through its catch block.
     */
    public XPushServer(String config) throws Exception {
        /* config 파일 읽기 */
        if (!ServiceManagerFactory.loadManager(config, true)) {
            throw new Exception("Fail to load service definition file " + config);
        }
    }
    
    /**
     * Passes null because shutdown does not use its argument.
     */
    public void stop() {
        shutdown(null);
    }
    
    @Override
    public Object provide(DaemonControl admin) throws Throwable {
        return Boolean.TRUE;
    }
    
    @Override
    public void consume(Object obj, DaemonControl admin) throws Throwable {
    }
    
    @Override
    public void garbage() {
    }
    
    @Override
    public boolean onStart() {
        return true;
    }
    
    @Override
    public boolean onStop() {
        return true;
    }
    
    @Override
    public boolean onSuspend() {
        return true;
    }
    
    @Override
    public boolean onResume() {
        return true;
    }
    
    /**
     * Any exception from startup or from the wait loop is printed, and after a one-second pause
     * the process exits.
     */
    public static void main(String args[]) {
        try {
            /* service 정의 파일명을 지정한다. */
            String config = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator")
                + "xpush_config.xml";
            
            /* service 정의 파일 읽기 */
            new XPushServer(config);
            
            /* 서비스객체를 얻는다. */
            MiPlatformPublisherService publisher = ((MiPlatformPublisherService) ServiceManagerFactory.findManager("PushServer").getServiceObject("Publisher"));
            
            /* 라이센스 체크를 위한 타이머 실행 */
            
            Timer timer = new Timer(true);
            
            LicenseTask licenseTask = null;
            try {
                licenseTask = new LicenseTask(publisher);
            } catch (InvalidLicenseException e) {
                publisher.getLogger().write("ERROR", "Invalid license", e);
            }
            // The daemon timer, created with true, runs the check at once and then every 3600*1000
            // ms, or one hour, and does not by itself keep the JVM alive.
            timer.schedule(licenseTask, 0, 3600 * 1000);
            
            // Null when no web port is configured, which is why the null check comes before stop.
            Server webServer = WebManagementStart(publisher);
            
            /* 서비스 객체가 동작하는 동안 대기하고, 종료되면 웹서버를 멈춘다 */
            try {
                // Polls once a second; the loop ends only when the publisher stops reporting that
                // it is running, or when sleep throws.
                while (true == publisher.isRunning()) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        throw e;
                    }
                }
            } finally {
                if (webServer != null)
                    webServer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            
            /* 1초 대기 후 종료 */
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Exits with status 0 even on this failure path.
            System.exit(0);
        }
    }
    
    /**
     * Casts the Publisher service to TobePublisherService, while main casts the same object to
     * MiPlatformPublisherService, so the registered object must work as both types.
     */
    public static void shutdown(String argsp[]) {
        /* 서비스 정의에 등록된 이름을 파라미터로 넘기고, 서비스객체를 얻는다. */
        TobePublisherService publisher = (TobePublisherService) (ServiceManagerFactory.findManager("PushServer").getServiceObject("Publisher"));
        
        /* shut-down 명령을 부른다. */
        publisher.shutdown();
    }
    
    /**
     * Builds and starts an embedded Jetty server on the publisher's web port, serving the console
     * from V13PushManager/V13PushManager under xpush.home at context path /xpush. A port of 0 or
     * less skips all of this and returns null.
     */
    public static Server WebManagementStart(MiPlatformPublisherService publisher) {
        Server webServer = null;
        
        int iPort = publisher.getWebPort();
        if (iPort > 0) {
            String sWebRoot = System.getProperty("xpush.home") + System.getProperty("file.separator") + "V13PushManager" +System.getProperty("file.separator") +"V13PushManager";
            
            
            webServer = new Server(iPort);
            WebAppContext context = new WebAppContext(sWebRoot, "/xpush");
            
            DBCPService dbcp = publisher.getDBCPService();
            
            context.setAttribute("sessionTime", 1800);
            context.setAttribute("logFixLineCount", 100);
            // Monitor servlets are registered by class and left to the container to create, while
            // the management servlets below are built here so that each one receives the shared
            // DBCPService.
            context.addServlet(MonitorLogin.class, "/MonitorLogin");
            context.addServlet(MonitorLogout.class, "/MonitorLogout");
            context.addServlet(MonitorLog.class, "/MonitorLog");
            context.addServlet(MonitorConfiguration.class, "/MonitorConfiguration");
            context.addServlet(MonitorInformation.class, "/MonitorInformation");
            context.addServlet(MonitorMonitoring.class, "/MonitorMonitoring");
            
            context.addServlet(new ServletHolder(new WebLogin(dbcp)), "/login");
            
            context.addServlet(new ServletHolder(new ReliableUserTopicSearch(dbcp)), "/reliable/UserTopic/Search");
            context.addServlet(new ServletHolder(new ReliableUserTopicSave(dbcp)), "/reliable/UserTopic/Save");
            context.addServlet(new ServletHolder(new ReliableUserTopicImport(dbcp)), "/reliable/UserTopic/Import");
            
            context.addServlet(new ServletHolder(new ReliableMessageSearch(dbcp)), "/reliable/Message/Search");
            context.addServlet(new ServletHolder(new ReliableMessageSave(dbcp)), "/reliable/Message/Save");
            
            context.addServlet(new ServletHolder(new MobileUserSearch(dbcp)), "/Mobile/User/Search");
            context.addServlet(new ServletHolder(new MobileUserSave(dbcp)), "/Mobile/User/Save");
            context.addServlet(new ServletHolder(new MobileUserImport(dbcp)), "/Mobile/User/Import");
            
            context.addServlet(new ServletHolder(new MobileMessageSearch(dbcp)), "/Mobile/Message/Search");
            context.addServlet(new ServletHolder(new MobileMessageSave(dbcp)), "/Mobile/Message/Save");
            
            // Only the two import paths get a MultiPartFilter, each with its own instance, so only
            // those paths parse multipart uploads.
            FilterHolder multiFilter = new FilterHolder(new MultiPartFilter());
            context.addFilter(multiFilter, "/reliable/UserTopic/Import", org.mortbay.jetty.Handler.REQUEST);
            
            multiFilter = new FilterHolder(new MultiPartFilter());
            context.addFilter(multiFilter, "/Mobile/User/Import", org.mortbay.jetty.Handler.REQUEST);
            
            webServer.setHandler(context);
            // A start failure is only printed, and the server is still returned, so main still
            // calls stop on it.
            try {
                webServer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        return webServer;
    }
}
