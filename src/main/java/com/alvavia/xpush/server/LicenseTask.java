/*
 * Loads and then rechecks the product license as a TimerTask. run works as a two-state switch on
 * isLoad. While isLoad is false, it loads the license file and sets isLoad on success. While
 * isLoad is true, it rechecks the current License; on failure it logs the error and clears isLoad,
 * so the next run loads the file again.
 */
package com.alvavia.xpush.server;

import com.nexacro.xapi.license.InvalidLicenseException;
import com.nexacro.xapi.license.License;
import com.alvavia.xpush.service.publish.MiPlatformPublisherService;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.TimerTask;

public class LicenseTask extends TimerTask {
    private static String LICENSE_FILENAME = new String("X-PUSH_Server_License.xml");
    
    private boolean isLoad = false;
    
    MiPlatformPublisherService publisher;
    
    /**
     * Reads conf/X-PUSH_Server_License.xml under the xpush.home property and requires the product
     * name X-PUSH. I/O failures are rethrown as InvalidLicenseException, while a failure to close
     * the stream is only printed. Both static methods are synchronized on the class, so a load and
     * a check never overlap.
     */
    public synchronized static void loadLicense() throws InvalidLicenseException {
        String filePath = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf"
            + System.getProperty("file.separator") + LICENSE_FILENAME;
        
        License license = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            license = License.load(0, fis);
        } catch (IOException e) {
            throw new InvalidLicenseException(0, e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (license == null || !"X-PUSH".equals(license.getProductName())) {
            throw new InvalidLicenseException(0);
        }
    }
    
    public synchronized static void checkLicense() throws InvalidLicenseException {
        License license = null;
        license = License.getInstance();
        // Besides the product name, the license from License.getInstance must also report a valid
        // time.
        if (license == null || !license.isValidTime() || !"X-PUSH".equals(license.getProductName())) {
            throw new InvalidLicenseException(0);
        }
    }
    
    public LicenseTask(MiPlatformPublisherService publisher) throws InvalidLicenseException {
        this.publisher = publisher;
    }
    
    @Override
    public void run() {
        if (this.isLoad) {
            try {
                checkLicense();
            } catch (InvalidLicenseException e) {
                publisher.getLogger().write("ERROR", "Invalid license", e);
                this.isLoad= false;
            }
        } else {
            try {
                loadLicense();
                this.isLoad= true;
            } catch (InvalidLicenseException e) {
                this.isLoad= false;
                publisher.getLogger().write("ERROR", "Invalid license", e);
            }
        }
    }
    
}
