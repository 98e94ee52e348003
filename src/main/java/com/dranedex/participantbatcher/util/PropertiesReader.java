/*
 * Loads an instance's properties file from the class path, configures log4j, and copies each
 * recognised key into a setter on Constants.getConstant(). readProperties drives the work:
 * getProperties reads a URL into a Properties table, buildVector splits semicolon lists, and
 * checkInt parses bounded integers. Keys are matched case-insensitively and visited in the
 * Properties table's own enumeration order, not file order. Every Util_Logger.error call throws
 * ApplicationException, so the first rejected value ends reading and leaves later keys unset.
 */
package com.dranedex.participantbatcher.util;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class reads the property file and init the Constant class with the
 * values.
 * 
 * 
 */
public class PropertiesReader {
    /** logger **/
    private static Logger logger = Logger.getLogger(PropertiesReader.class);

    /**
     * Properties cannot be loaded directly with a URL. There is an InputStream
     * involved
     * 
     * @param propsURL
     * @return the loaded properties
     * @throws Exception
     */
    private static Properties getProperties(URL propsURL) throws Exception {
        // Properties has no URL loader, so the stream comes from a URLConnection; this works for
        // both file and jar resources returned by the class loader.
        URLConnection propsURLConn = propsURL.openConnection();
        propsURLConn.connect();
        Properties props = new Properties();
        BufferedInputStream propsIS = new BufferedInputStream(propsURLConn.getInputStream());
        try {
            // The finally block closes the stream even when load fails on malformed input, and the
            // exception still reaches the caller.
            props.load(propsIS);
        } finally {
            propsIS.close();
        }
        return props;
    }

    /**
     * This method reads in the properties stored in the instance's properties
     * file on the class path and sets the values in the Constants class
     */
    public static void readProperties(String instanceName) throws Exception {
        // The instance name is stored first, so it is set even when the properties file turns out
        // to be missing.
        Constants.getConstant().setInstanceName(instanceName);

        String fileName = instanceName + ".properties";
        URL fileURL = null;
        // The file is looked up by name at the root of the class path, e.g. instance "site1" needs
        // "site1.properties".
        fileURL = PropertiesReader.class.getClassLoader().getResource(fileName);
        if (fileURL == null) {
            String errMsg = "Cannot find " + fileName + ", Please check your class path settings "
                    + System.getProperty("java.class.path");
            // A missing file is fatal; the class path is added to the message to show where the
            // lookup searched.
            throw new Exception(errMsg);
        }
        Properties props = getProperties(fileURL);
        /**
         * Set up the Logger for this class.
         */
        URL configFileURL = null;
        configFileURL = PropertiesReader.class.getClassLoader().getResource("log4j.properties");
        if (configFileURL == null) {
            // Without a separate log4j.properties, log4j reads its settings from the instance file
            // itself, which is why keys starting with log4j are passed over in the loop below.
            PropertyConfigurator.configure(props);
        } else {
            PropertyConfigurator.configure(getProperties(configFileURL));
        }

        // Logging is configured before this line, so the start message and all later errors go to
        // the configured appenders.
        Util_Logger.info(logger, "Instance " + instanceName + " starting");

        String property = "";
        String value = "";
        Enumeration<?> propNames = props.propertyNames();
        Vector<String> fileType = null;
        while (propNames.hasMoreElements()) {
            property = (String) propNames.nextElement();
            // The value is trimmed, so a value made only of spaces counts as empty.
            value = props.getProperty(property).trim();

            // property must exist
            if (value == null || value.length() <= 0) {
                String errMsg = "Cannot load properties. Property - " + property + " has invalid value";
                // Util_Logger.error throws after logging, so an empty value stops the whole read
                // here instead of falling through to the setters.
                Util_Logger.error(logger, errMsg);

            }
            // When several keys set the same value, such as password and encryptedpassword, the
            // one enumerated last wins, and Properties does not promise an order.
            if ("ftpservername".equalsIgnoreCase(property)) {
                Constants.getConstant().setFTPServerName(value);
            } else if ("username".equalsIgnoreCase(property)) {
                Constants.getConstant().setUserName(value);
            } else if ("password".equalsIgnoreCase(property)) {
                Constants.getConstant().setPassword(value);
            } else if ("domain".equalsIgnoreCase(property)) {
                Constants.getConstant().setDomain(value);
            } else if ("ftpmode".equalsIgnoreCase(property)) {
                if ("active".equalsIgnoreCase(value)) {
                    Constants.getConstant().setFtpPassiveMode(false);
                } else if ("passive".equalsIgnoreCase(value)) {
                    Constants.getConstant().setFtpPassiveMode(true);
                } else {
                    // An unknown mode is logged and thrown as an error, so the passive flag is
                    // never left at an unchecked value.
                    Util_Logger.error(logger, "property - ftpmode must be either active or passive");
                }
            } else if ("commode".equalsIgnoreCase(property)) {
                // The value is compared without case against the mode constants, and the constant
                // itself is stored, so "FTP" and "ftp" give the same stored string.
                if (Constants.COM_MODE_FTP.equalsIgnoreCase(value)) {
                    Constants.getConstant().setComMode(Constants.COM_MODE_FTP);
                } else if (Constants.COM_MODE_SHARE.equalsIgnoreCase(value)) {
                    Constants.getConstant().setComMode(Constants.COM_MODE_SHARE);
                } else if (Constants.COM_MODE_FTP_EDT.equalsIgnoreCase(value)) {
                    Constants.getConstant().setComMode(Constants.COM_MODE_FTP_EDT);
                } else if (Constants.COM_MODE_WEBDAV.equalsIgnoreCase(value)) {
                    Constants.getConstant().setComMode(Constants.COM_MODE_WEBDAV);
                } else {
                    String errMsg = "property - commode is '" + value + "' must one of " + Constants.COM_MODE_FTP + "," + Constants.COM_MODE_FTP_EDT + ","
                            + Constants.COM_MODE_WEBDAV;
                    Util_Logger.error(logger, errMsg);
                }
            } else if ("lowftpport".equalsIgnoreCase(property)) {
                // Port bounds are 0 to 65535; checkInt throws on anything outside, so no
                // out-of-range port reaches Constants.
                Constants.getConstant().setLowFtpPort(checkInt(property, value, 0, 65535));
            } else if ("highftpport".equalsIgnoreCase(property)) {
                Constants.getConstant().setHighFtpPort(checkInt(property, value, 0, 65535));
            }
            // encrypted password
            else if ("encryptedpassword".equalsIgnoreCase(property)) {
                // The stored password is the decrypted form of the configured value.
                Constants.getConstant().setPassword(Crypt.decrypt(value));
            }
            // "Send", "Receive", "Both"
            else if ("processtype".equalsIgnoreCase(property)) {
                // Only the exact strings 1, 2 and 3 are accepted; anything else falls to the
                // warning branch below.
                if ("1".equalsIgnoreCase(value)) {
                    Constants.getConstant().setProcessType(Constants.PROCESS_SEND);
                } else if ("2".equalsIgnoreCase(value)) {
                    Constants.getConstant().setProcessType(Constants.PROCESS_RECEIVE);
                } else if ("3".equalsIgnoreCase(value)) {
                    Constants.getConstant().setProcessType(Constants.PROCESS_BOTH);
                } else {
                    String errMsg = "property - processtype is '" + value
                            + "' must one of 1,2 or 3 - set to 3 in this case";
                    // Unlike error, warning does not throw, so reading continues with the process
                    // type forced to both.
                    Util_Logger.warning(logger, errMsg);
                    Constants.getConstant().setProcessType(Constants.PROCESS_BOTH);
                }
            }

            // semi colon (";") separated list of file extensions
            else if ("filetypes".equalsIgnoreCase(property)) {
                fileType = buildVector(value);
                Constants.getConstant().setFileType(fileType);
            }
            // semi colon (";") separated list of file extensions
            else if ("b2bfiletypes".equalsIgnoreCase(property)) {
                // B2B file types are lowercased before splitting, so later comparisons against
                // them see lowercase entries only; filetypes above keeps its case.
                Constants.getConstant().setB2BFileType(buildVector(value.toLowerCase()));
            }

            // if not empty should be a semi colon (";") separated list of
            // transaction codes
            else if ("acceptTxTypes".equalsIgnoreCase(property)) {
                Constants.getConstant().setAcceptTxTypes(buildVector(value));
            }
            // if not empty should be a semi colon (";") separated list of
            // transaction codes
            else if ("rejectTxTypes".equalsIgnoreCase(property)) {
                Constants.getConstant().setRejectTxTypes(buildVector(value));
            }
            // if not empty should be a semi colon (";") separated list of
            // schemas
            else if ("acceptSchemas".equalsIgnoreCase(property)) {
                Constants.getConstant().setAcceptSchemas(buildVector(value));
            }
            // if not empty should be a semi colon (";") separated list of
            // schemas
            else if ("rejectSchemas".equalsIgnoreCase(property)) {
                Constants.getConstant().setRejectSchemas(buildVector(value));
            } else if ("schemavalidation".equalsIgnoreCase(property)) {
                // Any value other than true, in any case, turns validation off, including
                // misspellings such as "yes".
                if ("true".equalsIgnoreCase(value)) {
                    Constants.getConstant().setValidateSchema(true);
                } else {
                    Constants.getConstant().setValidateSchema(false);
                }
            } else if ("inboxhighmark".equalsIgnoreCase(property)) {
                // All wait times, marks and sizes share the range 0 to Integer.MAX_VALUE, so a
                // negative value is rejected by checkInt.
                Constants.getConstant().setInboxHighMark(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("inboxlowmark".equalsIgnoreCase(property)) {
                Constants.getConstant().setInboxLowMark(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("outboxhighmark".equalsIgnoreCase(property)) {
                Constants.getConstant().setOutboxHighMark(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("outboxlowmark".equalsIgnoreCase(property)) {
                Constants.getConstant().setOutboxLowMark(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("filewaittime".equalsIgnoreCase(property)) {
                Constants.getConstant().setFileWaitTime(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("processwaittime".equalsIgnoreCase(property)) {
                Constants.getConstant().setProcessWaitTime(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("exceptwaittime".equalsIgnoreCase(property)) {
                Constants.getConstant().setExceptWaitTime(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("resendwaittime".equalsIgnoreCase(property)) {
                Constants.getConstant().setResendWaitTime(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("cleanwaittime".equalsIgnoreCase(property)) {
                Constants.getConstant().setCleanupWaitTime(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("monitorwaittime".equalsIgnoreCase(property)) {
                Constants.getConstant().setMonitorWaitTime(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("timeout".equalsIgnoreCase(property)) {
                Constants.getConstant().setTimeout(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("buffersize".equalsIgnoreCase(property)) {
                Constants.getConstant().setBufferSize(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("fileoverwrite".equalsIgnoreCase(property)) {
                // Boolean.parseBoolean gives false for anything but true, ignoring case, so this
                // key never raises an error.
                Constants.getConstant().setFileOverwrite(Boolean.parseBoolean(value));
            } else if ("cleanage".equalsIgnoreCase(property)) {
                Constants.getConstant().setCleanAge(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("pninbox".equalsIgnoreCase(property)) {
                Constants.getConstant().setPNInboxDir(value);
            } else if ("pnoutbox".equalsIgnoreCase(property)) {
                Constants.getConstant().setPNOutboxDir(value);
            } else if ("pnstopbox".equalsIgnoreCase(property)) {
                Constants.getConstant().setPNStopboxDir(value);
            } else if ("plinbox".equalsIgnoreCase(property)) {
                Constants.getConstant().setPLInboxDir(value);
            } else if ("ploutbox".equalsIgnoreCase(property)) {
                Constants.getConstant().setPLOutboxDir(value);
            } else if ("stopfiledir".equalsIgnoreCase(property)) {
                Constants.getConstant().setStopFileDir(value);
            } else if ("stopfilewaittime".equalsIgnoreCase(property)) {
                Constants.getConstant().setStopFileWaitTime(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("monitordir".equalsIgnoreCase(property)) {
                Constants.getConstant().setMonitorFileDir(value);
            } else if ("resendcontroldir".equalsIgnoreCase(property)) {
                Constants.getConstant().setResendTryControlFileDir(value);
            } else if ("resendcontrolno".equalsIgnoreCase(property)) {
                Constants.getConstant().setResendTryControlNo(checkInt(property, value, 0, Integer.MAX_VALUE));
            } else if ("port".equalsIgnoreCase(property)) {
                Constants.getConstant().setPort(checkInt(property, value, 0, 65535));
            } else if ("ackschemanamespace".equalsIgnoreCase(property)) {
                Constants.getConstant().setAckSchemaNamespace(value);
            } else if ("ackschemalocation".equalsIgnoreCase(property)) {
                Constants.getConstant().setAckSchemaLocation(value);
            } else if (property.toLowerCase().startsWith("schemacache")) {
                // path to Local schema to be used
                Constants.getConstant().addSchemaCache(value);
            }
            // customclean: FromDir;ToDir;fileExtension;Mask;...
            else if (property.toLowerCase().startsWith("customclean")) {
                Vector<String> masks = new Vector<String>();
                Vector<String> fields = new Vector<String>();
                CustomClean customClean = new CustomClean();
                // The value is split into fields: "in;out;xml;A*;B*" gives from "in", to "out",
                // extension "xml" and masks [A*, B*]. Empty fields are dropped by buildVector
                // before counting, so "in;;out;xml" has only three fields.
                fields = buildVector(value);
                if (fields.size() >= 4) {
                    customClean.setFromDir(fields.elementAt(0));
                    customClean.setToDir(fields.elementAt(1));
                    customClean.setFileExtension(fields.elementAt(2));
                    // Every field from the fourth onward is a file mask, so at least one mask is
                    // required.
                    for (int i = 3; i < fields.size(); i++) {
                        masks.add(fields.elementAt(i));
                    }
                    customClean.setFileMasks(masks);
                    Constants.getConstant().addCustomClean(customClean);
                } else {
                    Util_Logger.error(logger, "property - customclean must have 4 elements FromDir;ToDir;fileType;Mask;...");
                }
            } else if (property.toLowerCase().startsWith("log4j")) {
                //do nothing
            } else {
                // An unrecognised key is an error, and it throws, so a typo in any key name stops
                // the read.
                String errMsg = "property - Wrong property: " + property;
                Util_Logger.error(logger, errMsg);
            }
        }
    }

    /**
     * method to build a Vector from a semicolon separated text string
     * 
     * @param p - string to be separated
     * @return Vector
     */
    private static Vector<String> buildVector(String p) {
        // The loop cuts the string at each semicolon, trims each piece and drops empty pieces;
        // whatever follows the last semicolon is handled after the loop.
        int pos = 0;
        Vector<String> v = new Vector<String>();
        boolean hasNext = true;

        while (hasNext) {
            // Tracing "txt; xml;;": "txt" is added, then "xml" is trimmed and added, then an empty
            // piece is skipped, and the remainder is the empty string, giving [txt, xml].
            pos = p.indexOf(";");
            if (pos >= 0) {
                String temp = p.substring(0, pos);
                if (temp.equals(";") || temp.trim().length() <= 0) {
                    // ;;; no data will not be added to the vector
                } else {
                    v.add(temp.trim());
                }

                // Dropping the consumed piece and its semicolon moves the search to the next
                // field; the loop ends once no semicolon is left.
                p = p.substring(pos + 1);
            } else {
                hasNext = false;
            }
        }

        // The remaining text is the final field, or the whole string when it had no semicolon, so
        // "abc" gives [abc] and "" gives an empty Vector.
        if (p.equals(";") || p.trim().length() <= 0) {
            // an empty last entry is not added to the vector
        } else {
            v.add(p.trim());
        }

        return v;
    }

    /**
     * method to parse an integer then check that it is within the range
     * 
     * @param p - parameter name
     * @param v - integer as a string
     * @param min - minimum valid value
     * @param max - maximum valid value
     * @return integer
     */
    private static int checkInt(String p, String v, int min, int max) {
        int r = 0;
        try {
            // parseInt throws NumberFormatException for text such as "10s" or for a value beyond
            // the int range; that exception is handled by the same catch as the range checks.
            r = Integer.parseInt(v);
            if (r < min) {
                String errMsg = "Value " + r + " below " + min;
                // Range failures are thrown so the catch below reports them along with parse
                // failures, e.g. port "70000" fails as above 65535.
                throw new IllegalArgumentException(errMsg);
            }
            if (r > max) {
                String errMsg = "Value " + r + " above " + max;
                throw new IllegalArgumentException(errMsg);
            }
        } catch (Exception ex) {
            String errMsg = "property - " + p + " invalid ";
            // The caught exception is never an ApplicationException, so Util_Logger.error logs it
            // and throws a new one; the return below is reached only for valid values.
            Util_Logger.error(logger, errMsg, ex);
        }
        return r;
    }

}
