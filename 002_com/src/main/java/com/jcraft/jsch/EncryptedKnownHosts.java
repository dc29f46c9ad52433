/*
 * Stores the JSch known-hosts file AES-encrypted on disk. On reading, the incoming stream is
 * wrapped in a decrypting CipherInputStream before the parent parses it. On sync, the parent's
 * dumped entries are written through an encrypting CipherOutputStream. The constructor creates an
 * empty file first if none exists.
 */
package com.jcraft.jsch;

import com.dravavik.crypto.AesCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.log4j.Logger;

/**
 * A JSch known_hosts file implementation that reads and writes encrypted files.
 */
public class EncryptedKnownHosts extends KnownHosts
{
    private static final Logger LOG = Logger.getLogger(EncryptedKnownHosts.class);

    /**
     * Static, so every instance encrypts and decrypts through this one AesCipher object.
     */
    private static AesCipher cipher = new AesCipher();
    
    
    public EncryptedKnownHosts(JSch jsch, String knownHosts)
    {
        super(jsch);
        try {
            // Runs before loading so the file exists when super.setKnownHosts opens it.
            validateHostFile(knownHosts);
            super.setKnownHosts(knownHosts);
        } catch(Exception e) {
            String msg = "Unable to access ssh known hosts file";
            LOG.error(msg, e);
            // Checked failures are rethrown unchecked, so callers see only a RuntimeException.
            throw new RuntimeException(msg, e);
        }
    }


    // Decrypts the known hosts data before JSch parses it.
    @Override
    void setKnownHosts(InputStream iStream) throws JSchException
    {
        // This package-private override works only because the class is declared in
        // com.jcraft.jsch.
        iStream = new CipherInputStream(iStream, cipher.getDecryptCipher());
        super.setKnownHosts(iStream);
    }


    // Writes the known hosts data back to the file encrypted.
    protected synchronized void sync(String knownHosts) throws IOException
    {
        // A null path means there is no file to write, so sync silently does nothing.
        if(knownHosts == null)
        {
            return;
        }

        OutputStream fos = new CipherOutputStream(new FileOutputStream(knownHosts), cipher.getEncryptCipher());
        dump(fos);
        // Closing the CipherOutputStream writes the final cipher block; the file is incomplete
        // without this call.
        fos.close();
    }


    private void validateHostFile(String knownHosts) throws IOException
    {
        File knownHostsFile = new File(knownHosts);
        if(!knownHostsFile.exists())
        {

            knownHostsFile.createNewFile();
        }
    }
}
/* vim: set expandtab tw=0: */
