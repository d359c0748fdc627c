/*
 * Drives a local OpenVPN process over its management interface and keeps the client certificate
 * file in the OpenVPN configuration directory in step with the device certificate. On activation
 * it builds its Config from the required component configuration and writes the certificate if the
 * device is enrolled. When management is enabled, it then opens an OpenVpnManagementConnection and
 * queues the startup commands. Enrollment events rewrite the certificate later; a changed
 * certificate triggers a SIGHUP, sent at once if a connection exists or deferred through
 * certificateWasUpdated until the next activate. Start, stop and verbosity changes are written
 * back to ConfigurationAdmin under SERVICE_PID rather than applied directly.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.predix.connectivity.ConnectivityManagementResources;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Dictionary;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The required configuration policy means the component activates only once a configuration for
 * SERVICE_PID exists. The event.topics property subscribes handleEvent to the enrollment topic it
 * checks for.
 */
@Component(name = ManagementInterfaceClient.SERVICE_PID, configurationPolicy = ConfigurationPolicy.require, designate = ManagementInterfaceClient.Config.class, properties = {"event.topics=com/ge/dspmicro/device/ClientIdentity/ENROLLED"}, provide = {IOpenVpnManagement.class, EventHandler.class})
public class ManagementInterfaceClient implements EventHandler, IOpenVpnManagement {
    
    public static final String SERVICE_PID = "com.ge.dspmicro.predix.connectivity.openvpn";

    private static final String HOSTNAME_CONFIG_ID = SERVICE_PID + ".management.hostname";
    private static final String REMOTE_HOSTNAME_CONFIG_ID = SERVICE_PID + ".remote.hostname";
    private static final String PORT_CONFIG_ID = SERVICE_PID + ".management.port";
    private static final String REMOTE_PORT_CONFIG_ID = SERVICE_PID + ".remote.port";
    static final String MANAGEMENT_ENABLED = SERVICE_PID + ".management.enabled";
    private static final String LOG_VERBOSITY_LEVEL = SERVICE_PID + ".log.verbosity.level";
    
    public static final String OPENVPN_CONF_DIR_ID = SERVICE_PID + ".conf.dir";
    public static final String OPENVPN_LOGS_DIRECTORY_ID = SERVICE_PID + ".logs.directory";
    private static final String OPENVPN_LOG_FILES_RETAIN = SERVICE_PID + ".log.files.retain";
    private static final String OPENVPN_LOG_ROLL_SCHEDULE = SERVICE_PID + ".log.roll.schedule";
    private static final String OPENVPN_LOG_ROLL_THRESHOLD = SERVICE_PID + ".log.roll.threshold";
    
    private static final String CERT_FILE_NAME = "client.crt";
    
    private static final Logger _logger = LoggerFactory.getLogger(ManagementInterfaceClient.class);
    private static final ConnectivityManagementResources _resources = ConnectivityManagementResources.getInstance();
    
    public static final String OPENVPN_STATE_CHANGE_TOPIC = "OPENVPN_STATE_CHANGE";

    // Management commands go out as raw bytes, so each ends in CRLF; the verbosity command is
    // completed with its level and CRLF in activate.
    private static String OPENVPN_VERBOSITY_MESSAGE = "verb";
    private static String OPENVPN_HOLD_ON_MESSAGE = "hold on\r\n";
    private static String OPENVPN_HOLD_OFF_MESSAGE = "hold off\r\n";
    private static String OPENVPN_HOLD_RELEASE_MESSAGE = "hold release\r\n";
    private static String OPENVPN_HANGUP_MESSAGE = "signal SIGHUP\r\n";
    private static String OPENVPN_STATE_ON_MESSAGE = "state on\r\n";

    // Null until activate connects with management enabled, and reset to null on deactivate.
    // writePublicCert and stopOpenVPNManagement test it to decide whether a command can be sent
    // now.
    private OpenVpnManagementConnection connection;
    private Config config;
    private EventAdmin eventAdmin;
    private ISecurityUtils securityUtils;
    private OpenVpnManagementSocketFactory socketFactory = new OpenVpnManagementSocketFactory();
    private IClientIdentity clientIdentity;
    private ConfigurationAdmin configAdmin;
    // Set when a newly written certificate differs from the old one while no connection existed to
    // receive SIGHUP; activate queues the deferred SIGHUP after its startup commands and clears
    // it.
    private boolean certificateWasUpdated;

    @Activate
    public void activate(ComponentContext ctx) {
    	// The binding runs before the configuration is read, tying the configuration for
    	// SERVICE_PID to this bundle's location.
    	securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());

        @SuppressWarnings("unchecked")
        Dictionary<String, Object> origDictionary = ctx.getProperties();
        // Every other method reads settings through this proxy, so it must exist before
        // writePublicCert or connect runs.
        config = MetaConfigurable.createConfigurable(Config.class, origDictionary);

        // Here connection is still null, so a changed certificate only sets certificateWasUpdated
        // instead of sending SIGHUP.
        if (clientIdentity.isEnrolled()) {
            writePublicCert();
        }
        

        // Without an existing configuration directory, neither the certificate nor the management
        // connection is used, so activation stops here even when management is enabled.
        if (config.getOpenVpnConfDir() == null || config.getOpenVpnConfDir().isEmpty()) {
            _logger.info(_resources.getString("ManagementInterfaceClient.openvpn_conf_dir_not_set"));
            return;
        } else if (!Files.exists(Paths.get(config.getOpenVpnConfDir()))) {
            _logger.info(_resources.getString("ManagementInterfaceClient.openvpn_conf_dir_nonexistent"));
            return;
        }
        // Used only below, to log that no certificate file exists when management is disabled.
        File certFile = new File(config.getOpenVpnConfDir() + File.separator + CERT_FILE_NAME);

        // Commands are queued in this order: hold off, hold release, verbosity, then state
        // notifications on. With the default level 1 the verbosity one is "verb 1\r\n".
        if (config.getManagementEnabled()) {
            // connect replaces any earlier connection, so the sendLater calls below queue onto the
            // fresh one.
            this.connect();
            String verbosityMessage = OPENVPN_VERBOSITY_MESSAGE + " " + config.getLogVerbosityLevel() + "\r\n";
            _logger.info(_resources.getString("ManagementInterfaceClient.verbosity.setting.message"), verbosityMessage);
            connection.sendLater(OPENVPN_HOLD_OFF_MESSAGE.getBytes());
            connection.sendLater(OPENVPN_HOLD_RELEASE_MESSAGE.getBytes());
            connection.sendLater(verbosityMessage.getBytes());
            connection.sendLater(OPENVPN_STATE_ON_MESSAGE.getBytes());

            // The deferred SIGHUP is queued last, after the hold release and the state
            // notifications have been requested.
            if (certificateWasUpdated) {
                connection.sendLater(OPENVPN_HANGUP_MESSAGE.getBytes());
                certificateWasUpdated = false;
            }

        } else {
            if (!config.getManagementEnabled()) {
                _logger.info(_resources.getString("ManagementInterfaceClient.disabled"));
            }
            if (!certFile.exists()) {
                _logger.info(_resources.getString("ManagementInterfaceClient.openvpn_cert_non_existent"));
            }
        }

        

    }

    @Deactivate
    public void deactivate() {
    	if (_logger.isDebugEnabled()) {
			_logger.debug("deactivate() stopping connection");
		}
        if (connection != null) {
            connection.stopListening();
        }
        // Clearing the reference makes a later writePublicCert defer its SIGHUP through
        // certificateWasUpdated instead of sending it to a stopped connection.
        connection = null;
    }

    // Synchronized so concurrent callers cannot interleave stopping the old connection and
    // starting new ones. The replaced connection's listener is stopped so it does not keep running
    // beside the new one.
    public synchronized void connect() {
        if (connection != null)
            connection.stopListening();
        connection = new OpenVpnManagementConnection(config, socketFactory, securityUtils, eventAdmin);
        if (_logger.isInfoEnabled()) {
			_logger.info(_resources.getString("ManagementInterfaceClient.starting_conn_thread"));
		}
        connection.start();
    }

    @Reference
    public void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    public void unsetEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = null;
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils secUtils) {
        securityUtils = secUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils secUtils) {
    	securityUtils = null;
    }

    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    public void unsetConfigAdmin(ConfigurationAdmin configadmin) {
    	this.configAdmin = null;
    }

    @Override
    public void handleEvent(Event event) {

        // The topic is compared explicitly even though the component subscribes only to this one.
        if (event.getTopic().equals("com/ge/dspmicro/device/ClientIdentity/ENROLLED")) {
            _logger.info(_resources.getString("ManagementInterfaceClient.handling_enrollment"));
            // The file work runs inside doPrivileged, so it is checked against this bundle's
            // permissions rather than those of the code that posted the event.
            AccessController.doPrivileged(new PrivilegedAction<Void>() {

                @Override
                public Void run() {
                    writePublicCert();
                    return null;
                }
            });
        }
    }

    /**
     * Writes the public cert to disk, if its contents differs from the existing cert a HUP signal will be sent to the
     * openvpn server to force reverification of the certs.
     * 
     * @return true if the certificate was written
     */
    boolean writePublicCert() {
        // These are the same directory checks as in activate; returning false leaves any existing
        // certificate file untouched.
        if (config.getOpenVpnConfDir() == null || config.getOpenVpnConfDir().isEmpty()) {
            _logger.info(_resources.getString("ManagementInterfaceClient.openvpn_conf_dir_not_set"));
            return false;
        } else if (!Files.exists(Paths.get(config.getOpenVpnConfDir()))) {
            _logger.info(_resources.getString("ManagementInterfaceClient.openvpn_conf_dir_nonexistent"));
            return false;
        }
        File certFile = new File(config.getOpenVpnConfDir().concat(File.separator + CERT_FILE_NAME));

        // The backup name carries the current time in milliseconds, as client.crt.<millis>.bak, so
        // each write gets its own backup name.
        File certFileBak = new File(config.getOpenVpnConfDir().concat(File.separator + CERT_FILE_NAME).concat(".").concat(String.valueOf(Calendar.getInstance().getTimeInMillis())).concat(".bak"));

        // If the copy fails, no backup exists, and the comparison below then treats the new
        // certificate as changed.
        if (certFile.exists()) {
            try {
                Files.copy(certFile.toPath(), certFileBak.toPath());
            } catch (IOException e) {
                _logger.error(_resources.getString("ManagementInterfaceClient.error_backing_up_cert"));
            }
        }

        // A null certificate leaves the file and its backup as they are and returns false.
        X509Certificate cert = securityUtils.getCertificate();
        if (cert != null) {

            try (FileWriter writer = new FileWriter(certFile); JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
                pemWriter.writeObject(cert);
                // Closing here flushes the PEM text to disk before the file is compared with the
                // backup.
                pemWriter.close();
                // An identical certificate only removes the now redundant backup. When there was
                // no previous file, no backup exists, so a first write counts as a change and
                // requests SIGHUP.
                if (certFileBak.exists() && FileUtils.contentEquals(certFile, certFileBak)) {
                    certFileBak.delete();
                } else {
                    // certificate changed, force reverification
                    certificateWasUpdated = true;
                    // if connected
                    if (null != connection) {
                        // With a live connection, SIGHUP is queued at once and the flag is
                        // cleared; otherwise the flag waits for activate.
                        connection.sendLater(OPENVPN_HANGUP_MESSAGE.getBytes());
                        certificateWasUpdated = false;
                    }
                }
                // true means the file was written, whether or not its content changed.
                return true;
            } catch (IOException e) {
                _logger.error(_resources.getString("ManagementInterfaceClient.could_not_write_cert"), e);
            } catch (Exception ex) {
                _logger.error(_resources.getString("ManagementInterfaceClient.could_not_write_cert"), ex);
            }
        } else {
            _logger.warn(_resources.getString("ManagementInterfaceClient.error_retrieving_cert"));
        }
        return false;
    }

    @Reference
    public void setClientIdentity(IClientIdentity clientIdentity) {
        this.clientIdentity = clientIdentity;
    }

    public void unsetClientIdentity(IClientIdentity clientIdentity) {
    	this.clientIdentity = null;
    }

    @Override
    public void startOpenVPNManagement() {
        // Only the persisted flag changes here. With no modified method declared, the
        // configuration update makes Declarative Services deactivate and reactivate the component,
        // and activate then connects.
        persistManagementEnabledState(true);
    }

    @Override
    public void stopOpenVPNManagement() {
    	if (connection != null) {
            // Before management is disabled, OpenVPN is put back on hold and sent SIGHUP through
            // the open connection; with no connection, only the flag is persisted.
            connection.sendAsync(OPENVPN_HOLD_ON_MESSAGE.getBytes());
            connection.sendAsync(OPENVPN_HANGUP_MESSAGE.getBytes());
    	}
    	persistManagementEnabledState(false);
    }

    private void persistManagementEnabledState(boolean newState) {
        try {
            // Rewrites the stored dictionary with one key replaced; update stores it and hands the
            // new configuration to the component.
            Configuration bundleConfig = configAdmin.getConfiguration(SERVICE_PID);
            Dictionary<String, Object> props = bundleConfig.getProperties();
            props.put(MANAGEMENT_ENABLED, newState);
            bundleConfig.update(props);
        } catch (IOException e) {
            _logger.warn(_resources.getString("ManagementInterfaceClient.error_updating_config"));
        }
    }

    @Override
    public void setOpenVPNLogVerbosityLevel(int newLevel) {
        try {
            Configuration bundleConfig = configAdmin.getConfiguration(SERVICE_PID);
            Dictionary<String, Object> props = bundleConfig.getProperties();
            // The new level reaches OpenVPN only through reconfiguration, when activate sends a
            // fresh verb command. The metatype declares a 0 to 15 range, and the value is stored
            // as given.
            props.put(LOG_VERBOSITY_LEVEL, newLevel);
            bundleConfig.update(props);
        } catch (IOException e) {
            _logger.warn(_resources.getString("ManagementInterfaceClient.error_updating_config"));
        }
    }

    @Override
    public String getLogDirectoryPath() {
        // These getters serve OpenVpnLogHandler and reflect the configuration as of the last
        // activate.
        return config.getLogsDirectory();
    }

    @Override
    public int getLogRetention() {
        return config.getLogFilesRetained();
    }

    @Override
    public LogRollSchedule getLogRollSchedule() {
        return config.getLogRollSchedule();
    }

    @Override
    public long getLogRollThreshold() {
        return config.getRollingThreshold();
    }

    // Metatype description of the component configuration: each id is the full property key under
    // SERVICE_PID, and deflt supplies the value when the key is absent.
    @Meta.OCD(localization = "OSGI-INF/l10n/bundle", name = "%component.name")
    interface Config {
        @Meta.AD(required = false, id = HOSTNAME_CONFIG_ID, description = "%openvpn.hostname.description", name = "%openvpn.hostname.name", deflt = "localhost")
        String getManagementHostname();

        @Meta.AD(id = PORT_CONFIG_ID, description = "%openvpn.port.description", name = "%openvpn.port.name", required = false, deflt = "7509")
        Integer getManagementPort();

        @Meta.AD(id = REMOTE_HOSTNAME_CONFIG_ID, description = "%openvpn.remote.hostname.description", name = "%openvpn.remote.hostname.name", required = false, deflt = "")
        String getRemoteHostname();

        @Meta.AD(id = REMOTE_PORT_CONFIG_ID, description = "%openvpn.remote.port.description", name = "%openvpn.remote.port.name", required = false, deflt = "0")
        Integer getRemotePort();

        @Meta.AD(id = OPENVPN_CONF_DIR_ID, description = "%openvpn.conf.directory.description", name = "%openvpn.conf.directory.name", required = false, deflt = "/etc/openvpn")
        String getOpenVpnConfDir();

        @Meta.AD(id = MANAGEMENT_ENABLED, description = "%openvpn.management.enabled.description", name = "%openvpn.management.enabled.name", required = false, deflt = "false")
        Boolean getManagementEnabled();

        @Meta.AD(max = "15", min = "0", id = LOG_VERBOSITY_LEVEL, description = "%openvpn.log.verbosity.level.description", name = "%openvpn.log.verbosity.level.name", required = false, deflt = "1")
        Integer getLogVerbosityLevel();

        @Meta.AD(id = OPENVPN_LOGS_DIRECTORY_ID, description = "%openvpn.logs.directory.description", name = "%openvpn.logs.directory.name", required = false, deflt = "")
        String getLogsDirectory();

        @Meta.AD(id = OPENVPN_LOG_FILES_RETAIN, description = "%openvpn.log.files.retain.description", name = "%openvpn.log.files.retain.name", required = false, deflt = "10")
        Integer getLogFilesRetained();

        @Meta.AD(id = OPENVPN_LOG_ROLL_SCHEDULE, description = "%openvpn.log.roll.schedule.description", name = "%openvpn.log.roll.schedule.name", required = false, deflt = "MONTHLY")
        LogRollSchedule getLogRollSchedule();

        /**
         * Passed unchanged to OpenVpnLogRollSchedule.rollLogfile by the log handler on each roll.
         */
        @Meta.AD(id = OPENVPN_LOG_ROLL_THRESHOLD, description = "%openvpn.log.roll.threshold.description", name = "%openvpn.log.roll.threshold.name", required = false, deflt = "1024")
        long getRollingThreshold();
    }
}
