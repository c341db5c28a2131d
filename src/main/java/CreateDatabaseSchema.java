/*
 * Rebuilds the push server's database schema from the command line. It loads the service
 * configuration from conf/xpush_config.xml under the xpush.home system property and takes a
 * connection from the DbcpService of PushServer. It then drops the tables, switches to MySQL SQL
 * when that driver is configured, recreates the tables and checks that they exist before unloading
 * the configuration.
 */
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.repository.job.sql.TableManange;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class CreateDatabaseSchema {

    public static void main(String[] args) {

        /* Data Configure 파일을 등록, configure에 대한 정보는 xpush_config.xml 파일을 참고하기 바란다.  */
        String xPushFilePath = "";
        if (System.getProperty("xpush.home") == null) {
            System.out.println("Environment variable XPUSH_HOME is not defined.");
        }
        xPushFilePath = System.getProperty("xpush.home") + File.separator + "conf" + File.separator + "xpush_config.xml";

        /* Xpush Service 자원 등록 */
        Logger logger = ServiceManagerFactory.getLogger();

        // Everything below needs the services the loaded configuration defines; when loading fails
        // only "fail" is printed, and unloadManager at the end still runs.
        if(ServiceManagerFactory.loadManager(xPushFilePath) != false){
            logger.write("INFO", "Start Make Database Schemaes");
            DBCPService dbcpService = (DBCPService) ServiceManagerFactory.getServiceObject("PushServer", "DbcpService");
            Connection dbCon = null;
            try {
                dbCon = dbcpService.getConnection();
            } catch (SQLException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            TableManange table = new TableManange();

            /** drop table */
            table.dropTables(dbCon);

            // The drops above already ran with the default SQL; this switch affects only
            // createTables and the existence check that follow.
            if(dbcpService.getJdbcClassName().equals("com.mysql.jdbc.Driver")){
               setMySQLSequence(table);
            }

            /** create table */
            table.createTables(dbCon);

            /** check */
            boolean isTables = table.isExistTables(dbCon);

            if(isTables == true){
                logger.write("INFO", "OK ! Exsit Tables");
            }

        }else{
            System.out.println("fail");
        }
        // Unloading with the same path releases the services loaded above, whether or not loading
        // succeeded.
        ServiceManagerFactory.unloadManager(xPushFilePath);
        ServiceManagerFactory.getLogger().write("INFO", "End Make Database Schemaes");
    }

    /**
     * Selects the MySQL form of the schema SQL.
     */
    private static void setMySQLSequence(TableManange table){

        table.replaceSql(1);
    }

}
