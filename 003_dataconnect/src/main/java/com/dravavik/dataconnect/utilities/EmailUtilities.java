package com.dravavik.dataconnect.utilities;

import com.dravavik.dataconnect.operation.WorkItemConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class EmailUtilities
{
    private static final Logger LOG = Logger.getLogger( EmailUtilities.class );
    
    private static final String SEND_MAIL_PROTOCOL = "smtp";
    private static final String SECURE_SEND_MAIL_PROTOCOL = "smtps";
    private static final String EMAIL_ADDRESS_SEPARATOR = ",";
    // Each key follows "mail." and the protocol of the transport in use, e.g. mail.smtps.host.
    private static final String EMAIL_SERVER_KEY = ".host";
    private static final String EMAIL_SEND_PARTIAL_KEY = ".sendpartial";
    private static final String EMAIL_PORT_KEY = ".port";
    private static final String EMAIL_AUTH_KEY = ".auth";
    private static final String EMAIL_START_TLS_KEY = ".starttls.enable";
    private static final String EMAIL_SSL_PROTOCOLS_KEY = ".ssl.protocols";
    private static final String MESSAGE_TYPE = "text/plain";
    
    /**
     * This method will use the specified SMTP server to send an email message.
     * 
     * @param fromAddress
     *            Address from which this email originates.
     * @param toAddresses
     *            Comma separated string of email addresses of recipients.
     * @param msg 
     *            Message to be attached to the email.
     * @param subject 
     *            Subject of the email.
     */
    public static void sendEmail( String server, 
                                  int port, 
                                  String fromAddress, 
                                  String toAddresses, 
                                  String userId, 
                                  String pwd,
                                  WorkItemConstants.EncryptionType type, 
                                  String msg, 
                                  String subject, 
                                  TransportListener listener )
    {
        LOG.trace( "sendEmail(String server, int port, String fromAddress, String toAddresses,String userId, String pwd, EncryptionType type, String msg, TransportListener listener)");
        try
        {
            // Build mail session with the server as needed...
            Session session = null;
            Properties emailProperties = createProperties( server, port, userId, type );
            // No authenticator is given. Credentials, when present, are passed at connect time in
            // send.
            session = Session.getInstance( emailProperties, null );
            
            // Create this actual message
            Message mailMsg = createMessage( session, toAddresses, fromAddress, subject, msg );
            
            // Send the message
            send( session, mailMsg, type, server, userId, pwd, listener );
        }
        catch ( Exception e )
        {
            LOG.error( "An error occurred while sending the email message: ", e );
            throw new RuntimeException( e.toString( ), e );
        }
    }
    
    /**
     * 
     * @param server
     * @param port
     * @param fromAddress
     * @param toAddresses
     * @param userId
     * @param pwd
     * @param type
     * @param msg
     * @param subject
     */
    public static void sendEmail( String server, 
                                  int port, 
                                  String fromAddress, 
                                  String toAddresses, 
                                  String userId, 
                                  String pwd,
                                  WorkItemConstants.EncryptionType type, 
                                  String msg, 
                                  String subject )
    {
        LOG.trace( "sendEmail(String server, int port, String fromAddress, String toAddresses,String userId, String pwd, EncryptionType type, String msg)");
        // JavaMail delivers transport events on its own thread, so this waits 500 ms for them.
        // Only a messageDelivered event clears the problems. Without one in that time, this
        // throws, even when no problem text was recorded.
        EmailListener listener = new EmailListener( );
        sendEmail( server, port, fromAddress, toAddresses, userId, pwd, type, msg, subject, listener );
        try { Thread.sleep( 500 ); } catch( InterruptedException ie ) { /* ignore */ }
        String problems = listener.getProblems( );
        if( problems != null )
            throw new RuntimeException( problems );
    }

    /**
     * This method sets up the properties for the mail server connection.
     * 
     * @param server
     *            Server of the SMTP server.
     * @return 
     *            The Properties object containing the mail server configuration.
     */
    private static Properties createProperties( String server, int port, String userId, WorkItemConstants.EncryptionType type )
    {
        LOG.trace( "createProperties(String, String, String, EncryptionType)");
        Properties emailProperties = new Properties( );
        // Every key is set for the transport that send uses: smtps for SSL, smtp otherwise.
        String prefix = "mail." + ( type == WorkItemConstants.EncryptionType.SSL ? SECURE_SEND_MAIL_PROTOCOL : SEND_MAIL_PROTOCOL );
        emailProperties.setProperty( prefix + EMAIL_SERVER_KEY, server );
        // With sendpartial on, valid recipients still get the message when some addresses are
        // rejected. That case is reported as a partial delivery event rather than an exception.
        emailProperties.setProperty( prefix + EMAIL_SEND_PARTIAL_KEY, "true" );
        emailProperties.setProperty( prefix + EMAIL_PORT_KEY, Integer.toString( port ) );
        // Authentication is enabled only for a non-blank user id. This matches send, which
        // connects with credentials only in that case.
        if( userId != null && userId.trim( ).length( ) > 0 )
            emailProperties.setProperty( prefix + EMAIL_AUTH_KEY, "true" );
        // TSL has the smtp transport ask the server for STARTTLS. SSL needs no flag: the smtps
        // transport connects over SSL from the start.
        if( type == WorkItemConstants.EncryptionType.TSL )
            emailProperties.setProperty( prefix + EMAIL_START_TLS_KEY, "true" );
        // Left unset, javax.mail 1.4.7 enables only TLSv1 on SSL and STARTTLS sockets, which Java 17 refuses.
        emailProperties.setProperty( prefix + EMAIL_SSL_PROTOCOLS_KEY, "TLSv1.2 TLSv1.3" );
        return emailProperties;
    }

    /**
     * This method creates the actual message to be included in the email.
     * 
     * @param session
     *            The mail session containing the connection information.
     * @param toAddresses
     *            Email addresses this message will be sent to.
     * @return 
     *            The mime message object containing the message.
     * @throws Exception if an error occurs building the message 
     */
    private static Message createMessage( Session session, 
                                          String toAddresses, 
                                          String fromAddress, 
                                          String subject, 
                                          String msgContents )
        throws Exception
    {
        LOG.trace( "createMessage(String, String)");
        Message msg = new MimeMessage( session );
        msg.setSentDate( new Date( ) );
        msg.setSubject( subject );
        msg.setContent( msgContents, MESSAGE_TYPE );

        // Set the "From:" address.
        InternetAddress fromAddr = new InternetAddress( fromAddress );
        msg.setFrom( fromAddr );

        // Set the "To:" addresses.
        List<Address> toAddrs = new ArrayList<Address>( );
        // Each comma-separated entry is parsed on its own. One malformed entry throws
        // AddressException and stops the whole send.
        String[] addresses = toAddresses.split( EMAIL_ADDRESS_SEPARATOR );
        for ( String address : addresses )
        {
            toAddrs.add( new InternetAddress( address ) );
        }
        msg.setRecipients( Message.RecipientType.TO, toAddrs.toArray( new Address[ toAddrs.size( ) ]) );
        // Updates the message headers from the fields set above before the message is sent.
        msg.saveChanges( );

        return msg;
    }

    /**
     * This method will send the actual message using the established mail session connection.
     * 
     * @param session
     *            This mail session containing the connection information.
     * @param msg
     *            The message to be sent in the email.
     */
    private static void send( Session session, Message msg, WorkItemConstants.EncryptionType encryption, String server, String userId, String password, TransportListener listener )
        throws Exception
    {
        LOG.trace( "send(Session, Message, String)");
        // SSL uses the smtps transport. Every other encryption type uses plain smtp.
        String protocol = encryption == WorkItemConstants.EncryptionType.SSL ? SECURE_SEND_MAIL_PROTOCOL : SEND_MAIL_PROTOCOL;
        Transport transport = session.getTransport( protocol );
        transport.addTransportListener( listener ); 
        // Blank credentials count as absent, so connect is then made without authentication.
        userId = userId != null && userId.trim( ).length( ) == 0 ? null : userId;
        password = password != null && password.trim( ).length( ) == 0 ? null : password;
        try
        {
            if( userId == null )
                transport.connect( );
            else
                transport.connect( userId, password );
            // Recipients come from the message itself, which holds the To list built in createMessage.
            transport.sendMessage( msg, msg.getAllRecipients( ) );
        }
        finally
        {
            transport.close( );
        }
    }
    
    /**
     * Collects failure text from transport events. Success is marked by setting msg to null, which
     * getProblems reports as no problems.
     */
    private static class EmailListener implements TransportListener
    {
        private volatile StringBuilder msg = new StringBuilder( );
        public EmailListener() { }

        public String getProblems( )
        {
            return msg == null ? null : msg.toString( );
        }
        
        public void messageDelivered( TransportEvent e )
        {
            LOG.trace( "messageDelivered(TransportEvent)");
            LOG.info( "email delivered" );
            msg = null;
        }

        /**
         * Only invalid addresses are recorded. A non-delivery with no invalid addresses adds no
         * text.
         */
        public void messageNotDelivered( TransportEvent e ) 
        {
            LOG.trace( "messageNotDelivered(TransportEvent)");
            Address[] addr = e.getInvalidAddresses( );
            if( addr != null && addr.length > 0 )
            {
                StringBuffer buf = new StringBuffer( 1000 );
                buf.append( "Invalid email addresses specified:" );
                for ( Address anAddr : addr )
                    buf.append("  ").append( anAddr );
                LOG.error( buf.toString( ) );
                msg.append( " " ).append( buf );
            }
        }

        public void messagePartiallyDelivered( TransportEvent e ) 
        {
            LOG.trace( "messagePartiallyDelivered(TransportEvent)");
            // Records addresses that were valid but not sent, which sendpartial makes possible.
            Address[] addr = e.getValidUnsentAddresses( );
            if( addr != null && addr.length > 0 )
            {
                StringBuffer buf = new StringBuffer( 1000 );
                buf.append( "An email notification was sent to but not delivered to the following addresses:" );
                for ( Address anAddr : addr )
                    buf.append("  ").append( anAddr );
                LOG.error( buf.toString( ) );
                msg.append( " " ).append( buf );
            }
        }
    }
}
