/*
 * Captures the push monitor's status report at a fixed interval and writes it to a log file that
 * rolls over by day. startService looks up the PushMonitorService and, when recording is on,
 * resolves the target path through checkFolder. It then starts a Daemon around the inner writer,
 * which sleeps and fetches a report in provide, then writes it through record in consume. The
 * inner class reads the outer service's fields directly, so settings changed through the setters
 * reach the running daemon.
 */
package com.alvavia.xpush.fw.service.writer;

import com.alvavia.xpush.service.monitor.PushMonitorCommand;
import com.alvavia.xpush.service.monitor.PushMonitorCommandFactory;
import com.alvavia.xpush.service.monitor.PushMonitorService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.apache.commons.io.FileUtils;

/**
 * This service writes log about current status of the server
 * 
 *  
 */
public class MonitorableStatusWriterService extends ServiceBase {
    
    private String logPath;
    private String logFile;
    
    /**
     * Absolute target path, set by checkFolder during startService and read by record on every
     * write.
     */
    private String fullLogFile;
    
    /**
     * Milliseconds the daemon sleeps before each report; the default of 5000 gives about one
     * report every five seconds.
     */
    private int recordingPeriod = 5000;
    
    private boolean isRecord = false;
    private boolean append = false;
    
    private String encoding;
    private String datePattern;
    
    private boolean bufferedIO = false;
    
    private Daemon daemon;
    
    /**
     * pushMonitorService is looked up only when this name is set, and provide dereferences it, so
     * the name must be set whenever recording is on.
     */
    private ServiceName PushMonitorServiceName;
    private PushMonitorService pushMonitorService;
    
    @Override
    public void createService() throws Exception {
    }
    
    @Override
    public void startService() throws Exception {
        if(this.PushMonitorServiceName != null){
            pushMonitorService = (PushMonitorService)ServiceManagerFactory.getServiceObject(this.PushMonitorServiceName);
        }
        // The path must be resolved and the folder created before the daemon starts, because
        // record reads fullLogFile on its first write.
        if(isRecord){
            checkFolder();
            daemon = new Daemon(new MonitorableStatusWriter());
            daemon.start();
        }
    }
    
    @Override
    public void destroyService() throws Exception {
    }
    
    @Override
    public void stopService() throws Exception {
        // The daemon exists only if isRecord was true at start, so this relies on the flag being
        // unchanged since then.
        if(isRecord){
            daemon.stop();
        }
    }

    /**
     * Resolves logPath to a directory, creates the directory if it is missing, and joins logFile
     * onto it. For example, logPath "logs" with xpush.home "/opt/app" gives "/opt/app/logs/"
     * followed by logFile.
     */
    public void checkFolder() {
        
        String defaultPath ="";
        
        // A leading slash counts as absolute, as does ":\" at index 1, as in a drive-letter path
        // like "C:\logs"; such paths are used unchanged.
        if(logPath.startsWith("/")|| logPath.startsWith(":\\", 1)){
            //absolute path
            defaultPath = logPath;
        } else {
            // A relative path is placed under the xpush.home property, else user.dir, else the
            // current directory ".".
            String apphome = System.getProperty("xpush.home");
            if(apphome == null){
                apphome = System.getProperty("user.dir");
            }
            if(apphome == null){
                apphome = ".";
            }
            defaultPath = apphome+System.getProperty("file.separator")+logPath;
        }
        
        File file = new File(defaultPath);
        if(!file.exists()){
            file.mkdirs();
        }
        
        // The separator is added unless the path already ends with "/", so logFile is joined as a
        // child of the directory.
        if(!defaultPath.endsWith("/")){
            defaultPath += System.getProperty("file.separator");
        }
        fullLogFile = defaultPath+logFile;
        
    }
    
    public String getLogPath() {
        return logPath;
    }
    
    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }
    
    public Boolean getIsRecord() {
        return isRecord;
    }

    public void setIsRecord(Boolean isRecord) {
        this.isRecord = isRecord;
    }

    public Boolean getAppend() {
        return append;
    }

    public void setAppend(Boolean append) {
        this.append = append;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isBufferedIO() {
        return bufferedIO;
    }

    public void setBufferedIO(boolean bufferedIO) {
        this.bufferedIO = bufferedIO;
    }

    /**
     * setRecord and setIsRecord both write the same isRecord flag, and the two setAppend overloads
     * both write append.
     */
    public void setRecord(boolean isRecord) {
        this.isRecord = isRecord;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }
    
    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }
    
    public ServiceName getPushMonitorServiceName() {
        return PushMonitorServiceName;
    }

    public void setPushMonitorServiceName(ServiceName pushMonitorServiceName) {
        this.PushMonitorServiceName = pushMonitorServiceName;
    }

    public int getRecordingPeriod() {
        return recordingPeriod;
    }

    public void setRecordingPeriod(int recordingPeriod) {
        this.recordingPeriod = recordingPeriod;
    }
    
    class MonitorableStatusWriter implements DaemonRunnable {
        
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
        
        @Override
        public Object provide(DaemonControl daemonctl) throws Throwable {
            // Returning null when recording is off makes consume skip writing for that cycle.
            if(isRecord){
                Thread.sleep(recordingPeriod);
                
                // The report type comes from the first parameter of a parsed "show status"
                // command; if that parameter is absent or not an integer, type stays 0.
                PushMonitorCommand showStatusCommand = PushMonitorCommandFactory.parseCommand("show status".getBytes(), encoding);
                String arg0 = showStatusCommand.getParameter(0);
                int type = 0;
                if(arg0 != null){
                    try{type = Integer.parseInt(arg0);}catch(Exception e){}
                }
                String messageToWrite = pushMonitorService.getMonitorReport(type).toString();
                return messageToWrite;
            }
            return null;
        }
        
        @Override
        public void consume(Object stamp, DaemonControl daemonctl) throws Throwable {
            // The stamp is the String report from provide; null means there is nothing to write
            // this cycle.
            if(stamp == null){
                return;
            }
            String messageToWrite = (String)stamp;
            record(messageToWrite);
        }
         
        @Override
        public void garbage() {
        }

        public String getLogPath() {
            return logPath;
        }
       
        public Boolean getAppend() {
            return append;
        }
       
        public String getEncoding() {
            return encoding;
        }
        
        /**
         * Writes one report between dashed separator lines. If the existing file was last modified
         * on a different day from today, that file is first moved aside.
         */
        public void record(String stamp) throws IOException {
            String logFileFullPath = fullLogFile;
            File file = new File(logFileFullPath);
    
            if(file.exists()){
                
                SimpleDateFormat simpleDateFormatForSwitching = new SimpleDateFormat("yyyyMMdd");
                String lastModifiedDateString = simpleDateFormatForSwitching.format(file.lastModified());
                Calendar calendar = Calendar.getInstance();
                String nowDateString = simpleDateFormatForSwitching.format(calendar.getTime());
    
                // Both dates are compared as yyyyMMdd integers, so any change of calendar day
                // triggers the switch.
                int lastModifiedDateInt = Integer.parseInt(lastModifiedDateString);
                int nowDateInt = Integer.parseInt(nowDateString);
    
                //Switching file
                if(lastModifiedDateInt != nowDateInt){
                    // The old file gets its last-modified time, formatted with datePattern,
                    // appended to its full path, so datePattern must be set before the first
                    // rollover.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
                    String appendingString = simpleDateFormat.format(file.lastModified());
                    File renamedFile = new File(logFileFullPath+appendingString);
                    FileUtils.moveFile(file, renamedFile);
                    file.createNewFile();
                }
            }
            
            // With append false the writer truncates the file, so each report replaces the
            // previous one instead of adding to it.
            FileWriter fw = new FileWriter(file, append);
            // Both branches write the same framed text; bufferedIO only decides whether a
            // BufferedWriter wraps the FileWriter before the flush and close.
            if(bufferedIO){
                BufferedWriter bw = new BufferedWriter(fw);
                bw.append("-------------------------------------------------------------------------------------------------------\n");
                bw.append(stamp);
                bw.append("-------------------------------------------------------------------------------------------------------\n\n\n");
                bw.flush();
                
                bw.close();
                fw.close();
                
            } else {
                fw.append("-------------------------------------------------------------------------------------------------------\n");
                fw.append(stamp);
                fw.append("-------------------------------------------------------------------------------------------------------\n\n\n");
                fw.flush();
    
                fw.close();
            }
            
        }
    }
    
}
