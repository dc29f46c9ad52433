/*
 * Defines three small enums with ordinal lookups, plus a flat set of string keys. The keys come in
 * two styles: short camel-case names such as "user" or "table", and dotted property names under
 * the "dataconnect." or "partner." prefixes. The dotted names are grouped by concern: general
 * settings, text file extraction, database extraction, Excel extraction, scheduling, email alerts
 * and task-specific settings. Each byOrdinal method maps 0, 1 and 2 to the constants in
 * declaration order and returns null for any other number.
 */
package com.dravavik.dataconnect.operation;

public interface WorkItemConstants
{
    public static enum ExtractType
    {
        File, Database, Excel;
        
        /**
         * Maps 0 to File, 1 to Database and 2 to Excel. Any other value, such as -1 or 3, leaves
         * retc null and returns null instead of throwing. If the constants are reordered, this
         * switch must be edited to match, or it will disagree with ordinal().
         */
        public static ExtractType byOrdinal(int ordinal)
        {
            ExtractType retc = null;
            
            switch (ordinal)
            {
                case 0:
                    retc = File;
                    break;
                    
                case 1: 
                    retc = Database;
                    break;
                    
                case 2:
                    retc = Excel;
                    break;
            }
            
            return retc;
        }
    }
    
    public static enum TransferMode
    {
        WriteOnly, Test, Production;
        
        /**
         * Follows the same scheme as ExtractType.byOrdinal: 0 gives WriteOnly, 1 gives Test, 2
         * gives Production, and any other number gives null.
         */
        public static TransferMode byOrdinal(int ordinal)
        {
            TransferMode retc = null;
            
            switch (ordinal)
            {
                case 0:
                    retc = WriteOnly;
                    break;
                    
                case 1: 
                    retc = Test;
                    break;
                    
                case 2:
                    retc = Production;
                    break;
            }
            
            return retc;
        }
    }
    
    public static enum EncryptionType
    {                        
        None, SSL, TSL;
        
        /**
         * Follows the same scheme: 0 gives None, 1 gives SSL, 2 gives TSL, and any other number
         * gives null.
         */
        public static EncryptionType byOrdinal(int ordinal)
        {
            EncryptionType retc = null;
            
            switch (ordinal)
            {
                case 0:
                    retc = None;
                    break;
                    
                case 1: 
                    retc = SSL;
                    break;
                    
                case 2:
                    retc = TSL;
                    break;
            }
            
            return retc;
        }        
    }
    
    /**
     * These short keys have no dots, which sets them apart from the dotted property names further
     * down. The four here and the five after the blank line have no prefix.
     */
    public static final String USER_KEY                             = "user";
    public static final String THROWN_EXCEPTION_KEY                 = "thrownException";
    public static final String CUR_DATE_KEY                         = "currentDate";
    public static final String CURRENT_RUNNING_OPERATION_KEY        = "currentOperation";
    
    public static final String MANUFACTURER_ID_KEY                  = "manufacturerId";
    public static final String MANUFACTURER_LOGGER_KEY              = "mfgLogger";
    public static final String DATA_TABLE_ID_KEY                    = "table";
    public static final String FILE_EXTRACT_SOURCE_FILE_KEY         = "fileExtractSourceFile";
    public static final String ARCHIVE_FILE_NAME_KEY                = "archiveFileName";  
    
    /**
     * This one, like the state converter and SFTP keys below, uses the "partner." prefix instead
     * of "dataconnect.".
     */
    public static final String DUMP_DIRECTORY_NAME                  = "partner.dump.directory";
    public static final String GENERAL_DESCRIPTION                  = "dataconnect.general.description";
    public static final String GENERAL_TRANSFER_MODE                = "dataconnect.general.transferMode";
    public static final String GENERAL_ENABLED                      = "dataconnect.general.enabled";
    
    /**
     * These are the settings for delimited text extraction: qualifier, delimiter, encoding, and
     * how many header and footer lines there are.
     */
    public static final String EXTRACT_TYPE                         = "dataconnect.extract.type";
    public static final String EXTRACT_TEXT_QUALIFIER_KEY           = "dataConnect.extract.text.qualifier";
    public static final String EXTRACT_DELIMITER_KEY                = "dataconnect.extract.delimiter";
    public static final String EXTRACT_ENCODING_KEY                 = "dataConnect.extract.encoding";
    public static final String EXTRACT_NUM_HEADERS_KEY              = "dataConnect.extract.num.headers";
    public static final String EXTRACT_NUM_FOOTERS_KEY              = "dataConnect.extract.num.footers";
    
    /**
     * These are the connection settings for database extraction. The URL template and driver sit
     * beside the plain server, port and name values.
     */
    public static final String EXTRACT_DATABASE_TYPE                = "dataconnect.extract.database.type";
    public static final String EXTRACT_DATABASE_SERVER              = "dataconnect.extract.database.server";
    public static final String EXTRACT_DATABASE_PORT                = "dataconnect.extract.database.port";
    public static final String EXTRACT_DATABASE_NAME                = "dataconnect.extract.database.name";
    public static final String EXTRACT_DATABASE_USER_ID             = "dataconnect.extract.database.user.id";
    public static final String EXTRACT_DATABASE_PASSWORD            = "dataconnect.extract.database.password";
    public static final String EXTRACT_DATABASE_SQL                 = "dataconnect.extract.database.sql";
    public static final String EXTRACT_DATABASE_URL_TEMPLATE        = "dataconnect.extract.database.url.template";
    public static final String EXTRACT_DATABASE_DRIVER              = "dataconnect.extract.database.driver";
    
    /**
     * The Excel header and footer counts have their own keys, separate from the text extraction
     * header and footer keys above.
     */
    public static final String EXCEL_EXTRACT_NUM_HEADERS_KEY        = "dataConnect.extract.excel.num.headers";
    public static final String EXCEL_EXTRACT_NUM_FOOTERS_KEY        = "dataConnect.extract.excel.num.footers";
    
    public static final String SCHEDULE_EXTRACT_FROM_DATE           = "dataconnect.schedule.extract.from.date";    
    
    // Email Alerts
    public static final String ALERTS_EMAIL_SERVER                  = "dataconnect.alerts.email.server";
    /**
     * These are the alert mail settings: server address and port, recipients, sender, login and
     * encryption.
     */
    public static final String ALERTS_EMAIL_SERVER_PORT             = "dataconnect.alerts.email.server.port";
    public static final String ALERTS_EMAIL_TO_ADDRESSES            = "dataconnect.alerts.email.to.addresses";
    public static final String ALERTS_EMAIL_FROM_ADDRESS            = "dataconnect.alerts.email.from.address";
    public static final String ALERTS_EMAIL_SERVER_USER_ID          = "dataconnect.alerts.email.server.user.id";
    public static final String ALERTS_EMAIL_SERVER_PASSWORD         = "dataconnect.alerts.email.server.password";
    public static final String ALERTS_EMAIL_ENCRYPTION              = "dataconnect.alerts.email.encryption";
    
    // Internal Task Specific
    public static final String STATE_PROV_FIELDS                    = "partner.state.converter.fields";
    /**
     * These two keys sit beside STATE_PROV_FIELDS and share the "partner.state.converter." prefix.
     */
    public static final String STATE_PROV_NAMES                     = "partner.state.converter.names";
    public static final String STATE_PROV_CODES                     = "partner.state.converter.codes";
    
    /**
     * This is a short camel-case key like the ones at the top, not a dotted property name.
     */
    public static final String TABLE_DUMP_COMPLETED                 = "tableDumpOperationCompleted";
    
    public static final String INFONOW_FILE                         = "infonow_file";
    /**
     * The SFTP identity, server, user and password keys share the "partner.dataconnect." prefix.
     */
    public static final String INFONOW_SFTP_IDENTITY                = "partner.dataconnect.infonow.sftp.identity";
    public static final String INFONOW_SFTP_SERVER                  = "partner.dataconnect.infonow.sftp.server";
    public static final String INFONOW_SFTP_USER                    = "partner.dataconnect.infonow.sftp.user";
    public static final String INFONOW_SFTP_PASS                    = "partner.dataconnect.infonow.sftp.pass";
    
}
