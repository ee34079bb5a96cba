/*
 * Finds the Klocwork login token and user name for one server URL. It looks in a token file, which
 * may already be held in memory. getLToken chooses which file to read, collects its non-blank
 * lines and passes them to parseLtokenFileContents. That method tries each line with
 * validateLToken until one matches the URL's host and port. A match fills the user, token, host,
 * port and ssl fields, which the getters then expose. Every failure returns false and appends a
 * JSON entry with message, query and code to errorMessage. That list is never cleared here, so
 * entries build up across calls.
 */
package com.cyrarex.kwjlib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Class is used to obtain and parse ltoken
 * ltoken is used to obtain credentials to the Klocwork server
 */
public class KWLtoken {

    private static final Logger logger = Logger.getLogger(KWLtoken.class.getName());
    
    /**
     * The user, token, host, port and ssl fields are set only when a token line matches. The
     * two-argument constructor also sets user and token.
     */
    private String user;
    private String token;
    private String host;
    private String port;
    private String ltokenLocation;
    /**
     * ssl follows the scheme of the requested URL, not anything stored in the token file.
     */
    private boolean ssl;
    
    /**
     * Each entry has the keys message, query and code, where code is 999 for every failure raised
     * in this class. Entries are appended in the order the failures happen.
     */
    protected final ArrayList<JSONObject> errorMessage = new ArrayList<>();

    public KWLtoken(){
        user = null;
        token = null;
        host = null;
        port = null;
        ltokenLocation = null;
        ssl = false;
    }
    
    /**
     * A non-empty location given here takes precedence over both the KLOCWORK_LTOKEN variable and
     * the default file under the user's home directory.
     */
    public KWLtoken(String ltokenLocation){
        user = null;
        token = null;
        host = null;
        port = null;
        this.ltokenLocation = ltokenLocation;
        ssl = false;
    }
    
    /**
     * The token comes first, then the user. Because token is non-null, getLToken returns true at
     * once and reads no file.
     */
    public KWLtoken(String token, String user){
        this.user = user;
        this.token = token;
        this.host = null;
        this.port = null;
        this.ltokenLocation = null;
        this.ssl = false;
    }
    
    public String getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getLtokenLocation() {
        return ltokenLocation;
    }

    public boolean isSsl() {
        return ssl;
    }
    
    /**
     * Returns true when a token is already held, or when a token file line matches url. The file
     * is chosen as the explicit location, else KLOCWORK_LTOKEN, else .klocwork/ltoken in the home
     * directory. Returns false on any read or match failure.
     */
    protected boolean getLToken(String url){
        
        File lTokenFile;
        
        // Once a token is set, the file is not read again and the url argument is ignored.
        if(token != null){
            return true;
        }else{
            logger.log(Level.FINE, "Getting system env var: KLOCWORK_LTOKEN");
            String kwEnv = System.getenv("KLOCWORK_LTOKEN");
            if(ltokenLocation == null || ltokenLocation.length() <= 0){
                if(kwEnv == null || kwEnv.length() <= 0){
                    logger.log(Level.FINE, "KLOCWORK_LTOKEN not set");
                    String userHome = System.getProperty("user.home");
                    logger.log(Level.FINE, "getting user home dir: {0}", userHome);
                    // Only the path separator differs between Windows and other systems. The file
                    // name is the same on both.
                    if(System.getProperty("os.name").toLowerCase().startsWith("windows")){
                        lTokenFile = new File(userHome+"\\.klocwork\\ltoken");
                    }else{
                        lTokenFile = new File(userHome+"/.klocwork/ltoken");
                    }
                    logger.log(Level.FINE, "ltoken location should be at: {0}", lTokenFile.getAbsolutePath());
                }else{
                    logger.log(Level.FINE, "KLOCWORK_LTOKEN={0}", kwEnv);
                    lTokenFile = new File(kwEnv);
                }
            }else{
                logger.log(Level.FINE, "ltokenLocation has been specified: {0}", ltokenLocation);
                lTokenFile = new File(ltokenLocation);
            }
            // canRead is also false for a missing file, so a missing file and a permission problem
            // give the same error entry.
            if(!lTokenFile.canRead()){
                logger.log(Level.SEVERE, "Unable to read ltoken at: {0}", lTokenFile.getAbsolutePath());
                errorMessage.add(
                    new JSONObject()
                        .put("message", "Unable to read ltoken at: "+lTokenFile.getAbsolutePath())
                        .put("query", "getLToken")
                        .put("code", 999)
                );
                return false;
            }else{
                List<String> ltokenContents = new ArrayList<>();
                try (FileReader filereader = new FileReader(lTokenFile) ) {
                    String lTokenLine;
                    BufferedReader reader = new BufferedReader(filereader);
                    while ((lTokenLine = reader.readLine()) != null) {
                        //while there is content on the current line
                        if(!lTokenLine.isEmpty()){
                            ltokenContents.add(lTokenLine);
                        }
                    }
                } catch (FileNotFoundException ex){
                    logger.log(Level.SEVERE, "error trying to read ltoken file");
                    logger.log(Level.SEVERE, ex.getMessage());
                    logger.log(Level.SEVERE, Arrays.toString(ex.getStackTrace()));
                    errorMessage.add(
                        new JSONObject()
                            .put("message", ex.getMessage())
                            .put("query", "getLToken, IOException")
                            .put("code", 999)
                    );
                    return false;
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "error trying to read ltoken file");
                    logger.log(Level.SEVERE, ex.getMessage());
                    logger.log(Level.SEVERE, Arrays.toString(ex.getStackTrace()));
                    errorMessage.add(
                        new JSONObject()
                            .put("message", ex.getMessage())
                            .put("query", "getLToken, IOException")
                            .put("code", 999)
                    );
                    return false;
                }
                // A file with only blank lines returns false without adding an entry to
                // errorMessage.
                if(ltokenContents.isEmpty()){
                    return false;
                }
                return parseLtokenFileContents(ltokenContents, url);
            }
        }
    }
    
    /**
     * Public, so lines can be supplied without a file. The first line that matches url wins, and
     * later lines are never examined. It reports failure when user or token is still null after
     * the loop.
     */
    public boolean parseLtokenFileContents(List<String> ltLines, String url){
        //parse each line, break when found a valid line
        for(String lTokenLine : ltLines){
            //only populate variables when ltokenLine validated
            //break the loop if validated
            if(validateLToken(lTokenLine, url)){
                break;
            }
        }
        // user is checked before token, so when both are missing only one error entry is added.
        if(user == null){
            logger.log(Level.SEVERE, "ltoken user is null");
            errorMessage.add(
                new JSONObject()
                    .put("message", "Found no user entry for that URL")
                    .put("query", "getLToken")
                    .put("code", 999)
            );
            return false;
        }
        if(token == null){
            logger.log(Level.SEVERE, "ltoken token is null");
            errorMessage.add(
                new JSONObject()
                    .put("message", "Found no user entry for that URL")
                    .put("query", "getLToken")
                    .put("code", 999)
            );
            return false;
        }
        return true;
    }
    
    /**
     * Matches one line in the form host;port;user;token against url. The fields are written only
     * on a match. Both the port and the host must agree.
     */
    private boolean validateLToken(String ltoken, String url){
        logger.log(Level.FINE, "Splitting url into host, port and ssl");
        logger.log(Level.FINE, "url={0}", url);
        //split the provided url we want to match against the ltoken file
        boolean providedSSL = false;
        String providedHost = "";
        String providedPort = "";
        //create regex pattern matcher to match specific groups
        Matcher m = Pattern.compile("(.*)://(.*):(.*)").matcher(url);
        while(m.find()){
            if(m.group(1) != null){
                if(m.group(1).equalsIgnoreCase("https")){
                    providedSSL = true;
                }
            }
            if(m.group(2) != null){
                providedHost = m.group(2);
            }
            if(m.group(3) != null){
                providedPort = m.group(3);
            }
        }

        logger.log(Level.FINE, "host={0}", providedHost);
        logger.log(Level.FINE, "port={0}", providedPort);
        logger.log(Level.FINE, "ssl={0}", providedSSL);
        logger.log(Level.FINE, "splitting ltoken line: {0}", sanitizeLtokenLine(ltoken));
        String[] lTokenSplit = ltoken.split(";");
        //valid ltoken lines will have 4 entries
        if(lTokenSplit.length < 4){
            logger.log(Level.SEVERE, "ltoken is not in required format, split line length < 4");
            return false;
        }
        
        //if ltoken port and host match the provide url port and host
        if(lTokenSplit[1].equals(providedPort)){
            logger.log(Level.FINE, "ltoken line port matches");
            // A case-insensitive name match is tried first. Only when it fails is a DNS-based
            // address comparison made.
            if(lTokenSplit[0].equalsIgnoreCase(providedHost.toLowerCase()) || verifyURLEquivalence(lTokenSplit[0], providedHost)){
                logger.log(Level.FINE, "ltoken line host matches");
                //user my have authenticated over http but needs to connect over ssl
                ssl = providedSSL;
                // The host is stored as spelled in the URL, even when it matched the token line
                // only by address.
                host = providedHost;
                port = providedPort;
                user = lTokenSplit[2];
                token = lTokenSplit[3];
                return true;
            }else{
                logger.log(Level.FINE, "ltoken line host does not match");
                return false;
            }
        }else{
            logger.log(Level.FINE, "ltoken line port does not match");
            return false;
        }
    }
    
    /**
     * Treats two host names as equal when they resolve to the same textual IP address. A name
     * starting with localhost or 127. on either side is mapped to InetAddress.getLocalHost(), so a
     * loopback name and the machine's own name compare equal.
     */
    private boolean verifyURLEquivalence(String ltokenHost, String providedHost){
        try {
            InetAddress ip1 = null;
            InetAddress ip2 = null;
            //may not always to able to correctly determine localhost IP address
            //so we'll get localhost by way of InetAddress.getLocalHost()
            if(ltokenHost.toLowerCase().startsWith("localhost") || ltokenHost.toLowerCase().startsWith("127.")){
                logger.log(Level.FINE, "ltoken host is localhost or 127. address");
                //set ip1 to actual localhost address
                ip1 = InetAddress.getLocalHost();
            }
            if(providedHost.toLowerCase().startsWith("localhost") || providedHost.toLowerCase().startsWith("127.")){
                logger.log(Level.FINE, "provided host is localhost or 127. address");
                //set ip2 to actual localhost address
                ip2 = InetAddress.getLocalHost();
            }
            
            if(ip1 == null){
                ip1 = InetAddress.getByName(ltokenHost);
            }
            if(ip2 == null){
                ip2 = InetAddress.getByName(providedHost);
            }
            
            logger.log(Level.FINE, "ltoken host ip is {0}", ip1.getHostAddress());
            logger.log(Level.FINE, "provided host ip is {0}", ip2.getHostAddress());
            // getByName yields a single address, so hosts with several addresses match only when
            // those chosen addresses agree.
            if(ip1.getHostAddress().equals(ip2.getHostAddress())){
                logger.log(Level.FINE, "provided host is same as ltoken host");
                return true;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to determine host equivalence");
            logger.log(Level.WARNING, ex.getMessage());
            logger.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
            return false;
        }
        logger.log(Level.FINE, "provided host is not the same as ltoken host");
        return false;
    }
    
    /**
     * Masks the token field for logging. This happens only when the line has exactly four fields,
     * and any other line is logged as it is.
     */
    private String sanitizeLtokenLine(String line){
        String return_line = "";
        String[] tokenSplit = line.split(";");
        // Every token character except the last five becomes '*', so "abcdefgh" becomes
        // "***defgh". Tokens of five characters or fewer are left unchanged.
        if(tokenSplit.length == 4){
            String token_sanitized = "";
            char[] token_array = tokenSplit[3].toCharArray();
            for(int i = 0; i < token_array.length; i++){
                if (i < token_array.length - 5){
                    token_sanitized += '*';
                } else {
                    token_sanitized += token_array[i];
                }
            }
            tokenSplit[3] = token_sanitized;
        }        
        // Rejoins the fields with ';' and no trailing separator. Trailing empty fields dropped by
        // split are not restored.
        for(int i = 0; i < tokenSplit.length; i++){
           if (i+1 < tokenSplit.length ){
               return_line += tokenSplit[i] + ";";
           } else {
               return_line += tokenSplit[i];
           }
        }
        return return_line;
    }
}
