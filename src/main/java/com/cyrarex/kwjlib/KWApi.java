package com.cyrarex.kwjlib;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle communication with Klocwork Review API.
 */
public class KWApi {
    
    /**
     * Shared by all instances. Request parameters are logged here at FINE with secret values
     * masked, and blank arguments and ltoken failures are logged at SEVERE.
     */
    private static final Logger logger = Logger.getLogger(KWApi.class.getName());
    
    /**
     * The base server url. It is passed to getLToken and to every KWRequest, and it appears in the
     * request log.
     */
    private final String url;
    /**
     * There is one KWLtoken per instance. Every request asks it for the user and token, and its
     * error list is drained into errorMessage whenever getLToken returns false.
     */
    private final KWLtoken lToken;
    /**
     * This list is public and reused across calls. Every request method clears it on entry and
     * then fills it with ltoken or request errors, so it only holds errors from the most recent
     * call. Read it right after a call and before the next one. Calls made at the same time on one
     * instance share this list.
     */
    public final ArrayList<JSONObject> errorMessage = new ArrayList<>();

    /**
     * Constructor with server url parameter. The default ltoken information storage
     * location is used.
     * @param url The desired Klocwork Review Server URL.
     */
    public KWApi(String url) {
        this.url = url;
        // The user and ltoken information are read from and stored in the default location.
        this.lToken = new KWLtoken();
    }

    /**
     * Constructor with server url and ltoken location parameters.
     * @param url The desired Klocwork Review Server URL.
     * @param ltokenLocation The desired location to store the username and ltoken information.
     */
    public KWApi(String url, String ltokenLocation) {
        this.url = url;
        // ltokenLocation decides where the user and ltoken information are read from and stored.
        this.lToken = new KWLtoken(ltokenLocation);
    }
    
    /**
     * Constructor with server url, user and ltoken parameters.
     * @param url The desired Klocwork Review Server URL.
     * @param user The name of user to associate with ltoken.
     * @param token An ltoken generated from the specified user from the Klocwork server
     */
    public KWApi(String url, String user, String token) {
        this.url = url;
        // KWLtoken takes the token first and the user second, the reverse of this constructor's
        // parameter order.
        this.lToken = new KWLtoken(token, user);
    }
    
    /**
     * Method to return the KWApi url information
     * @return The server url
     */
    public String getUrl() {
        // Returns the url exactly as given to the constructor.
        return url;
    }

    /**
     * Method to get the KWLtoken information
     * @return KWLtoken object
     */
    public KWLtoken getlToken() {
        // Returns the live KWLtoken, not a copy, so changes made through it affect every later
        // request from this instance.
        return this.lToken;
    }
    
    /**
     * Method to perform api request "builds".
     * @param project The name of the project.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing is returned.
     */
    public ArrayList<JSONObject> builds(String project) {

        // Cleared first so that errors from an earlier call on this instance are not reported for
        // this one.
        errorMessage.clear();
        // Stays null on every path that sends nothing: a blank required argument or an ltoken
        // failure.
        ArrayList<JSONObject> returnVal = null;
        
        
        // Required arguments are only checked for null and empty. A string of spaces passes and is
        // sent as is. A blank argument is logged, not thrown, and no ltoken lookup is made.
        if(project != null && project.length() > 0)
        {
            // getLToken must return true before getUser and getToken are read. On false, nothing
            // is sent, and the ltoken errors are copied into errorMessage.
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "builds"));
                params.add(new BasicNameValuePair("project", project));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                // The ltoken pair is added last, after the action's own arguments. logRequestSent
                // masks its value.
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                // The request is logged before it is sent, so it appears in the log even when
                // sending fails.
                logRequestSent(params);

                // A new KWRequest is made for each call, so its errorMessage only holds errors
                // from this request.
                KWRequest req = new KWRequest(url);
                // The result is passed straight back. Whether it is null on failure depends on
                // KWRequest.
                returnVal = req.sendRequest(params);

                // Request errors are appended after the clear at the top, so errorMessage ends up
                // holding only this call's errors.
                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                // The ltoken errors are copied and cleared before the failure is logged.
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            // Nothing is added to errorMessage for a blank argument; only the log shows why null
            // was returned.
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "create_group".
     * @param name The name of the group that is being created.
     * @param users A comma separated string of users to add to the new group.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> create_group(String name, String users) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required. A blank name stops the call before any ltoken lookup.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "create_group"));
                params.add(new BasicNameValuePair("name", name));
                
                // A blank users string is left out entirely rather than sent as an empty value.
                if(users != null && users.length() > 0)
                    params.add(new BasicNameValuePair("users", users));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "create_module".
     * @param project The name of the project.
     * @param name The name of the new module that is being created.
     * @param allow_all Grant access to the whole project. Possible values: true, false and all (approved users and groups with any role).
     * @param allow_users Grant access to specified users.
     * @param allow_groups Grants access to specified user groups.
     * @param deny_users Denies access to specified user.
     * @param deny_groups Denies access to specified group.
     * @param paths Comma-separated list of paths within the source code directory and using wildcard characters (?, *).
     * @param tags Comma-separated list of module tags used for grouping.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> create_module(String project, String name, String allow_all, String allow_users, String allow_groups, String deny_users, String deny_groups, String paths, String tags) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // project, name and paths are all required here. The access and tag arguments are
        // optional.
        if(project != null && project.length() > 0 && name != null && name.length() > 0 && paths != null && paths.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "create_module"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("name", name));
                params.add(new BasicNameValuePair("paths", paths));
                
                // Each optional argument is added only when it is neither null nor empty.
                // allow_all is passed through as a string, for example true, false or all.
                if(allow_all != null && allow_all.length() > 0)
                    params.add(new BasicNameValuePair("allow_all", allow_all));
                if(allow_users != null && allow_users.length() > 0)
                    params.add(new BasicNameValuePair("allow_users", allow_users));
                if(allow_groups != null && allow_groups.length() > 0)
                    params.add(new BasicNameValuePair("allow_groups", allow_groups));
                if(deny_users != null && deny_users.length() > 0)
                    params.add(new BasicNameValuePair("deny_users", deny_users));
                if(deny_groups != null && deny_groups.length() > 0)
                    params.add(new BasicNameValuePair("deny_groups", deny_groups));
                if(tags != null && tags.length() > 0)
                    params.add(new BasicNameValuePair("tags", tags));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            // One message covers all three required arguments, so the log does not say which one
            // was blank.
            logger.log(Level.SEVERE,"project, name or paths argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "create_role".
     * @param name The name of the new role that will be created.
     * @param create_project Specifies the projects that the role can create. Possible values are: all, none, or a project name
     * @param manage_roles Specifies the projects that the subscription can manage roles for.
     * @param manage_users Specifies the projects that the subscription can manage users for.
     * @param access_source_files Specifies whether a role member can access the source code.
     * @param assign_role Specifies the roles that a team member can be assigned.
     * @param change_project_settings Specifies the projects that a team member can change settings for.
     * @param create_build Specifies the projects that a team member can create builds for.
     * @param delete_build Specifies the projects that a team member can delete builds for.
     * @param delete_project Specifies the projects that a team member can delete.
     * @param manage_modules Specifies the projects for which the team member can configure authorized modules.
     * @param use_local_configuration Allows the team member to override the global project configuration.
     * @param change_issue_status Specifies the issues that a team member can change the statuses of.
     * @param webapi_access Specifies whether a role member can gain web-based access through REST API.
     * @param execute_kwxsync Specifies whether a role member can run Klocwork Defect Importer.
     * @param allowed_status_transitions Specifies issue status transitions as a part of the issue lifecycle that the team member can complete.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> create_role(String name, String create_project, String manage_roles, String manage_users, 
                                                        String access_source_files, String assign_role, String change_project_settings,
                                                        String create_build, String delete_build, String delete_project, 
                                                        String manage_modules, String use_local_configuration, String change_issue_status,
                                                        String webapi_access, String execute_kwxsync, String allowed_status_transitions) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required. Each of the fifteen permission arguments is sent only when not
        // blank, so a blank one is left out of the request entirely.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "create_role"));
                params.add(new BasicNameValuePair("name", name));
                
                if(create_project != null && create_project.length() > 0)
                    params.add(new BasicNameValuePair("create_project", create_project));
                if(manage_roles != null && manage_roles.length() > 0)
                    params.add(new BasicNameValuePair("manage_roles", manage_roles));
                if(manage_users != null && manage_users.length() > 0)
                    params.add(new BasicNameValuePair("manage_users", manage_users));
                if(access_source_files != null && access_source_files.length() > 0)
                    params.add(new BasicNameValuePair("access_source_files", access_source_files));
                if(assign_role != null && assign_role.length() > 0)
                    params.add(new BasicNameValuePair("assign_role", assign_role));
                if(change_project_settings != null && change_project_settings.length() > 0)
                    params.add(new BasicNameValuePair("change_project_settings", change_project_settings));
                if(create_build != null && create_build.length() > 0)
                    params.add(new BasicNameValuePair("create_build", create_build));
                if(delete_build != null && delete_build.length() > 0)
                    params.add(new BasicNameValuePair("delete_build", delete_build));
                if(delete_project != null && delete_project.length() > 0)
                    params.add(new BasicNameValuePair("delete_project", delete_project));
                if(manage_modules != null && manage_modules.length() > 0)
                    params.add(new BasicNameValuePair("manage_modules", manage_modules));
                if(use_local_configuration != null && use_local_configuration.length() > 0)
                    params.add(new BasicNameValuePair("use_local_configuration", use_local_configuration));
                if(change_issue_status != null && change_issue_status.length() > 0)
                    params.add(new BasicNameValuePair("change_issue_status", change_issue_status));
                if(webapi_access != null && webapi_access.length() > 0)
                    params.add(new BasicNameValuePair("webapi_access", webapi_access));
                if(execute_kwxsync != null && execute_kwxsync.length() > 0)
                    params.add(new BasicNameValuePair("execute_kwxsync", execute_kwxsync));
                if(allowed_status_transitions != null && allowed_status_transitions.length() > 0)
                    params.add(new BasicNameValuePair("allowed_status_transitions", allowed_status_transitions));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "create_user".
     * @param name The name of the user that is being created.
     * @param password The password of the user.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> create_user(String name, String password) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required. A user can be created without a password being sent.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "create_user"));
                params.add(new BasicNameValuePair("name", name));
                
                // The password is sent only when not blank. When it is sent, logRequestSent masks
                // it.
                if(password != null && password.length() > 0)
                    params.add(new BasicNameValuePair("password", password));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "create_view".
     * @param project The name of the project.
     * @param name The name of the new view.
     * @param query The query to filter results in the new view. This can be any query that is valid in Klocwork Review GUI.
     * @param tags Comma-separated list of tags.
     * @param is_public Set to true if the new view is public.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> create_view(String project, String name, String query, String tags, String is_public) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // project, name and query are all required. tags and is_public are optional.
        if(project != null && project.length() > 0 && name != null && name.length() > 0 && query != null && query.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "create_view"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("name", name));
                params.add(new BasicNameValuePair("query", query));
                
                if(tags != null && tags.length() > 0)
                    params.add(new BasicNameValuePair("tags", tags));
                // is_public is passed through as a string without checking that it is true or
                // false.
                if(is_public != null && is_public.length() > 0)
                    params.add(new BasicNameValuePair("is_public", is_public));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project, name or query argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "defect_types".
     * @param project The name of the project.
     * @param taxonomy The taxonomy of the project.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> defect_types(String project, String taxonomy) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project is required.
        if(project != null && project.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "defect_types"));
                params.add(new BasicNameValuePair("project", project));
                
                // taxonomy is sent only when not blank.
                if(taxonomy != null && taxonomy.length() > 0)
                    params.add(new BasicNameValuePair("taxonomy", taxonomy));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "delete_build".
     * @param project The name of the project.
     * @param name The name of the build to delete.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> delete_build(String project, String name) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Both project and name are required; either one blank stops the call.
        if(project != null && project.length() > 0 && name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "delete_build"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("name", name));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project or name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "delete_group".
     * @param name The name of the group to delete.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> delete_group(String name) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "delete_group"));
                params.add(new BasicNameValuePair("name", name));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "delete_module".
     * @param project The name of the project.
     * @param name The name of the module to delete.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> delete_module(String project, String name) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Both project and name are required.
        if(project != null && project.length() > 0 && name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "delete_module"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("name", name));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project or name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "delete_project".
     * @param name The name of the project to delete.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> delete_project(String name) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required. The project to delete is given as name, not as project.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "delete_project"));
                params.add(new BasicNameValuePair("name", name));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "delete_role".
     * @param name The name of the role that is being deleted.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> delete_role(String name) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "delete_role"));
                params.add(new BasicNameValuePair("name", name));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "delete_user".
     * @param name The name of the user that is being deleted.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> delete_user(String name) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "delete_user"));
                params.add(new BasicNameValuePair("name", name));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "delete_view".
     * @param project The name of the project.
     * @param name The name of the view to delete.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> delete_view(String project, String name) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Both project and name are required.
        if(project != null && project.length() > 0 && name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "delete_view"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("name", name));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project or name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "fchurns".
     * @param project The name of the project.
     * @param view The name of the view.
     * @param viewCreator The name of the creator of the view.
     * @param latestBuilds Number of the latest builds to report information about.
     * @param component The component to report fchurns for.
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> fchurns(String project, String view, String viewCreator, String latestBuilds, String component) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project is required; view, viewCreator, latestBuilds and component are optional.
        if(project != null && project.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "fchurns"));
                params.add(new BasicNameValuePair("project", project));

                if(view != null && view.length() > 0)
                    params.add(new BasicNameValuePair("view", view));
                if(viewCreator != null && viewCreator.length() > 0)
                    params.add(new BasicNameValuePair("viewCreator", viewCreator));
                // latestBuilds is a string and is passed through without a numeric check.
                if(latestBuilds != null && latestBuilds.length() > 0)
                    params.add(new BasicNameValuePair("latestBuilds", latestBuilds));
                if(component != null && component.length() > 0)
                    params.add(new BasicNameValuePair("component", component));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "groups".
     * @param search Optional pattern to match all or part of the returned group names
     * @param list_users Set to true to include user names in the response
     * @param limit Specifies the maximum number of groups to return
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> groups(String search, String list_users, String limit) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // No argument is required, so only the ltoken check guards this request.
        if(lToken.getLToken(url))
        {
            List <NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "groups"));
            
            if(search != null && search.length() > 0)
                params.add(new BasicNameValuePair("search", search));
            if(list_users != null && list_users.length() > 0)
                params.add(new BasicNameValuePair("list_users", list_users));
            // limit is passed through as a string without a numeric check.
            if(limit != null && limit.length() > 0)
                params.add(new BasicNameValuePair("limit", limit));

            // Add ltoken information
            params.add(new BasicNameValuePair("user", lToken.getUser()));
            params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

            logRequestSent(params);

            KWRequest req = new KWRequest(url);
            returnVal = req.sendRequest(params);

            getKWRequestErrors(req.errorMessage);
        }
        else
        {
            getLtokenErrors();
            logger.log(Level.SEVERE,"ltoken information has not been obtained");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "import_project".
     * @param project The name of the project.
     * @param sourceURL Source URL of the server that houses the project to import.
     * @param sourceAdmin Admin level subscription to access source project.
     * @param sourcePassword The password of sourceAdmin subscription.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> import_project(String project, String sourceURL, String sourceAdmin, String sourcePassword) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // project, sourceURL and sourceAdmin are all required. sourcePassword is optional.
        if(project != null && project.length() > 0 && sourceURL != null && sourceURL.length() > 0 && sourceAdmin != null && sourceAdmin.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "import_project"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("sourceURL", sourceURL));
                params.add(new BasicNameValuePair("sourceAdmin", sourceAdmin));
                
                // sourcePassword is masked in the log in the same way as ltoken.
                if(sourcePassword != null && sourcePassword.length() > 0)
                    params.add(new BasicNameValuePair("sourcePassword", sourcePassword));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project, sourceURL or sourceAdmin argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "import_server_configuration".
     * @param sourceURL Source URL of the server to import the configuration from.
     * @param sourceAdmin Admin level subscription to access the source server.
     * @param sourcePassword The password of sourceAdmin subscription.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> import_server_configuration(String sourceURL, String sourceAdmin, String sourcePassword) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // sourceURL and sourceAdmin are required. sourcePassword is optional.
        if(sourceURL != null && sourceURL.length() > 0 && sourceAdmin != null && sourceAdmin.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "import_server_configuration"));
                params.add(new BasicNameValuePair("sourceURL", sourceURL));
                params.add(new BasicNameValuePair("sourceAdmin", sourceAdmin));
                
                // sourcePassword is sent only when not blank and is masked in the log.
                if(sourcePassword != null && sourcePassword.length() > 0)
                    params.add(new BasicNameValuePair("sourcePassword", sourcePassword));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"sourceURL or sourceAdmin argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "import_status".
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> import_status() {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // This request takes no arguments, so only the ltoken check can stop it.
        if(lToken.getLToken(url))
        {
            List <NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "import_status"));

            // Add ltoken information
            params.add(new BasicNameValuePair("user", lToken.getUser()));
            params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

            logRequestSent(params);

            KWRequest req = new KWRequest(url);
            returnVal = req.sendRequest(params);

            getKWRequestErrors(req.errorMessage);
        }
        else
        {
            getLtokenErrors();
            logger.log(Level.SEVERE,"ltoken information has not been obtained");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "issue_details".
     * @param project The name of the project.
     * @param id The id of the defect.
     * @param include_xsync Include defect details such as bug number in the response.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> issue_details(String project, String id, String include_xsync) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Both project and id are required. include_xsync is optional.
        if(project != null && project.length() > 0 && id != null && id.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "issue_details"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("id", id));
                
                if(include_xsync != null && include_xsync.length() > 0)
                    params.add(new BasicNameValuePair("include_xsync", include_xsync));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project or id argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "license_count".
     * @param feature The name of the feature to get status.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> license_count(String feature) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // No argument is required. feature is sent only when not blank.
        if(lToken.getLToken(url))
        {
            List <NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "license_count"));
            
            if(feature != null && feature.length() > 0)
                params.add(new BasicNameValuePair("feature", feature));

            // Add ltoken information
            params.add(new BasicNameValuePair("user", lToken.getUser()));
            params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

            logRequestSent(params);

            KWRequest req = new KWRequest(url);
            returnVal = req.sendRequest(params);

            getKWRequestErrors(req.errorMessage);
        }
        else
        {
            getLtokenErrors();
            logger.log(Level.SEVERE,"ltoken information has not been obtained");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "metrics".
     * @param project The name of the project.
     * @param query A filter query expression. The query can include any valid query expression found in the GUI.
     * @param view Reports information from the specified view of the project.
     * @param limit Specifies the maximum number of metrics to return.
     * @param aggregate Set to true to aggregate metrics of individual source files, modules, or the project.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> metrics(String project, String query, String view, String limit, String aggregate) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project is required. query, view, limit and aggregate are optional.
        if(project != null && project.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "metrics"));
                params.add(new BasicNameValuePair("project", project));

                if(query != null && query.length() > 0)
                    params.add(new BasicNameValuePair("query", query));
                if(view != null && view.length() > 0)
                    params.add(new BasicNameValuePair("view", view));
                // limit is passed through as a string without a numeric check.
                if(limit != null && limit.length() > 0)
                    params.add(new BasicNameValuePair("limit", limit));
                if(aggregate != null && aggregate.length() > 0)
                    params.add(new BasicNameValuePair("aggregate", aggregate));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);
                // Any errors from the request are appended to errorMessage right after the
                // response is stored.
                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "modules".
     * @param project The name of the project.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> modules(String project) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project is required.
        if(project != null && project.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "modules"));
                params.add(new BasicNameValuePair("project", project));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);
                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "project_configuration".
     * @param project The name of the project.
     * @param build The name of the desired build.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> project_configuration(String project, String build) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project is required. build is sent only when not blank.
        if(project != null && project.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "project_configuration"));
                params.add(new BasicNameValuePair("project", project));

                if(build != null && build.length() > 0)
                    params.add(new BasicNameValuePair("build", build));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);
                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "projects".
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> projects() {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // This request takes no arguments, so only the ltoken check can stop it.
        if(lToken.getLToken(url))
        {
            List <NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "projects"));

            // Add ltoken information
            params.add(new BasicNameValuePair("user", lToken.getUser()));
            params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

            logRequestSent(params);

            KWRequest req = new KWRequest(url);
            returnVal = req.sendRequest(params);
            getKWRequestErrors(req.errorMessage);
        }
        else
        {
            getLtokenErrors();
            logger.log(Level.SEVERE,"ltoken information has not been obtained");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "report".
     * @param project The name of the project.
     * @param build The name of the desired build.
     * @param filterQuery A filter query expression. This can be any query that is valid in Klocwork Review GUI.
     * @param view The name of the view.
     * @param x Specifies the field to display on the X axis.
     * @param xDrilldown Drill-down criteria on the X axis within the report.
     * @param y Specifies the field to display on the Y axis.
     * @param yDrilldown Drill-down criteria on the Y axis within the report.
     * @param group_issues Controls grouping of issues of the same type.
     * @return An ArrayList of JSONObjects of the response from the server.
     */
    public ArrayList<JSONObject> report(String project, String build, String filterQuery, String view, String x, String xDrilldown, String y, String yDrilldown, String group_issues) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project is required. Every report argument after it is optional and left out when
        // blank.
        if(project != null && project.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "report"));
                params.add(new BasicNameValuePair("project", project));

                if(build != null && build.length() > 0)
                    params.add(new BasicNameValuePair("build", build));
                if(filterQuery != null && filterQuery.length() > 0)
                    params.add(new BasicNameValuePair("filterQuery", filterQuery));
                if(view != null && view.length() > 0)
                    params.add(new BasicNameValuePair("view", view));
                if(x != null && x.length() > 0)
                    params.add(new BasicNameValuePair("x", x));
                if(xDrilldown != null && xDrilldown.length() > 0)
                    params.add(new BasicNameValuePair("xDrilldown", xDrilldown));
                if(y != null && y.length() > 0)
                    params.add(new BasicNameValuePair("y", y));
                if(yDrilldown != null && yDrilldown.length() > 0)
                    params.add(new BasicNameValuePair("yDrilldown", yDrilldown));
                // group_issues is passed through as a string without checking its value.
                if(group_issues != null && group_issues.length() > 0)
                    params.add(new BasicNameValuePair("group_issues", group_issues));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "role_assignments".
     * @param search Optional pattern to match all or part of the returned user names.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> role_assignments(String search) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // No argument is required. search is sent only when not blank.
        if(lToken.getLToken(url))
        {
            List <NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "role_assignments"));

            if(search != null && search.length() > 0)
                params.add(new BasicNameValuePair("search", search));

            // Add ltoken information
            params.add(new BasicNameValuePair("user", lToken.getUser()));
            params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

            logRequestSent(params);

            KWRequest req = new KWRequest(url);
            returnVal = req.sendRequest(params);

            getKWRequestErrors(req.errorMessage);
        }
        else
        {
            getLtokenErrors();
            logger.log(Level.SEVERE,"ltoken information has not been obtained");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "roles".
     * @param search Optional pattern to match all or part of the returned role names.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> roles(String search) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // No argument is required. search is sent only when not blank.
        if(lToken.getLToken(url))
        {
            List <NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "roles"));

            if(search != null && search.length() > 0)
                params.add(new BasicNameValuePair("search", search));

            // Add ltoken information
            params.add(new BasicNameValuePair("user", lToken.getUser()));
            params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

            logRequestSent(params);

            KWRequest req = new KWRequest(url);
            returnVal = req.sendRequest(params);

            getKWRequestErrors(req.errorMessage);
        }
        else
        {
            getLtokenErrors();
            logger.log(Level.SEVERE,"ltoken information has not been obtained");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "search".
     * @param project The name of the project.
     * @param query A filter query expression. This can be any query that is valid in Klocwork Review GUI.
     * @param view The name of the view.
     * @param limit Specifies the maximum number of issues to return.
     * @param summary Requests a short summary for each issue.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> search(String project, String query, String view, String limit, String summary) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project is required. query, view, limit and summary are optional.
        if(project != null && project.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "search"));
                params.add(new BasicNameValuePair("project", project));

                if(query != null && query.length() > 0)
                    params.add(new BasicNameValuePair("query", query));
                if(view != null && view.length() > 0)
                    params.add(new BasicNameValuePair("view", view));
                if(limit != null && limit.length() > 0)
                    params.add(new BasicNameValuePair("limit", limit));
                if(summary != null && summary.length() > 0)
                    params.add(new BasicNameValuePair("summary", summary));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "task_status".
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> task_status() {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // This request takes no arguments, so only the ltoken check can stop it.
        if(lToken.getLToken(url))
        {
            List <NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "task_status"));

            // Add ltoken information
            params.add(new BasicNameValuePair("user", lToken.getUser()));
            params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

            logRequestSent(params);

            KWRequest req = new KWRequest(url);
            returnVal = req.sendRequest(params);

            getKWRequestErrors(req.errorMessage);
        }
        else
        {
            getLtokenErrors();
            logger.log(Level.SEVERE,"ltoken information has not been obtained");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "taxonomies".
     * @param project The name of the project.
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> taxonomies(String project) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project is required.
        if(project != null && project.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "taxonomies"));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                // Here project is added between user and ltoken, so the logged string shows it in
                // that position.
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "update_build".
     * @param project The name of the project.
     * @param name The build name.
     * @param new_name New build name.
     * @param keepit Specifies the keep flag for the build. Value is a string that represents a boolean: True or False.
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> update_build(String project, String name, String new_name, String keepit)
    {
        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Both project and name are required. new_name and keepit are optional.
        if(project != null && project.length() > 0 && name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_build"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("name", name));

                if(new_name != null && new_name.length() > 0)
                    params.add(new BasicNameValuePair("new_name", new_name));
                // keepit is passed through as a string, for example True or False, without
                // checking it.
                if(keepit != null && keepit.length() > 0)
                    params.add(new BasicNameValuePair("keepit", keepit));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project or name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "update_defect_type".
     * @param project The name of the project.
     * @param code The defect code.
     * @param enabled Setting to true enables the defect type.
     * @param severity Specifies the severity of the defect.
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> update_defect_type(String project, String code, String enabled, String severity) {
    
        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Both project and code are required. enabled and severity are optional.
        if(project != null && project.length() > 0 && code != null && code.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_defect_type"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("code", code));

                if(enabled != null && enabled.length() > 0)
                    params.add(new BasicNameValuePair("enabled", enabled));
                if(severity != null && severity.length() > 0)
                    params.add(new BasicNameValuePair("severity", severity));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project or code argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "update_group".
     * @param name The name of the group to update.
     * @param users Comma-separated list of users to be added to the group
     * @param remove_all If set to true, this parameter removes all existing users in the group.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> update_group(String name, String users, String remove_all) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required. users and remove_all are optional.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_group"));
                params.add(new BasicNameValuePair("name", name));
                
                if(users != null && users.length() > 0)
                    params.add(new BasicNameValuePair("users", users));
                if(remove_all != null && remove_all.length() > 0)
                    params.add(new BasicNameValuePair("remove_all", remove_all));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "update_module".
     * @param project The name of the project.
     * @param name The name of the module to update.
     * @param new_name The desired new name of the module.
     * @param allow_all Grants access to the whole project.
     * @param allow_users Grant access to specified users.
     * @param allow_groups Grant access to specified user groups.
     * @param deny_user Deny access to specified user.
     * @param deny_groups Deny access to specific groups.
     * @param paths Comma-separated list of paths of the module.
     * @param tags Comma-separated list of module tags used for grouping.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> update_module(String project, String name, String new_name, String allow_all, String allow_users, String allow_groups, String deny_user, String deny_groups, String paths, String tags) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project and name are required. paths is optional here, while create_module requires
        // it.
        if(project != null && project.length() > 0 && name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_module"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("name", name));
                
                if(new_name != null && new_name.length() > 0)
                    params.add(new BasicNameValuePair("new_name", new_name));
                if(allow_all != null && allow_all.length() > 0)
                    params.add(new BasicNameValuePair("allow_all", allow_all));
                if(allow_users != null && allow_users.length() > 0)
                    params.add(new BasicNameValuePair("allow_users", allow_users));
                if(allow_groups != null && allow_groups.length() > 0)
                    params.add(new BasicNameValuePair("allow_groups", allow_groups));
                if(deny_user != null && deny_user.length() > 0)
                    params.add(new BasicNameValuePair("deny_users", deny_user));
                if(deny_groups != null && deny_groups.length() > 0)
                    params.add(new BasicNameValuePair("deny_groups", deny_groups));
                if(paths != null && paths.length() > 0)
                    params.add(new BasicNameValuePair("paths", paths));
                if(tags != null && tags.length() > 0)
                    params.add(new BasicNameValuePair("tags", tags));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project or name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "update_project".
     * @param name The name of the project to update.
     * @param new_name Desired new name of the project.
     * @param description New description of the project.
     * @param tags Comma-separated list of project tags.
     * @param auto_delete_builds Set to true to automatically delete the builds when exceeding the auto_delete_threshold.
     * @param auto_delete_threshold The maximum number of builds to maintain before deleting.
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> update_project(String name, String new_name, String description, String tags, String auto_delete_builds, String auto_delete_threshold) {
        
        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required. Every other project setting is optional.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_project"));
                params.add(new BasicNameValuePair("name", name));

                if(new_name != null && new_name.length() > 0)
                    params.add(new BasicNameValuePair("new_name", new_name));
                if(description != null && description.length() > 0)
                    params.add(new BasicNameValuePair("description", description));
                if(tags != null && tags.length() > 0)
                    params.add(new BasicNameValuePair("tags", tags));
                if(auto_delete_builds != null && auto_delete_builds.length() > 0)
                    params.add(new BasicNameValuePair("auto_delete_builds", auto_delete_builds));
                // auto_delete_threshold is passed through as a string without a numeric check.
                if(auto_delete_threshold != null && auto_delete_threshold.length() > 0)
                    params.add(new BasicNameValuePair("auto_delete_threshold", auto_delete_threshold));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "update_role_assignment".
     * @param name The name of the role to be updated.
     * @param project Updates the subscriptions in the specified project.
     * @param account The account to update with the role assignments.
     * @param group Updates the subscriptions in the specified group.
     * @param remove Optional. Removes the role from the account (if an account is specified), or removes the role from all group members (if a group is specified).
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> update_role_assignment(String name, String project, String account, String group, String remove) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Both name and account are required. project, group and remove are optional.
        if(name != null && name.length() > 0 && account != null && account.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_role_assignment"));
                params.add(new BasicNameValuePair("name", name));
                params.add(new BasicNameValuePair("account", account));

                if(project != null && project.length() > 0)
                    params.add(new BasicNameValuePair("project", project));
                if(group != null && group.length() > 0)
                    params.add(new BasicNameValuePair("group", group));
                if(remove != null && remove.length() > 0)
                    params.add(new BasicNameValuePair("remove", remove));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name or account argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "update_role_permissions". Each permission argument
     * is only sent when it is not blank.
     * @param name The name of the role to be updated.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> update_role_permissions(String name, String create_project, String manage_roles, String manage_users, 
                                                        String access_source_files, String assign_role, String change_project_settings, 
                                                        String create_build, String delete_build, String delete_project, String manage_modules, 
                                                        String use_local_configuration, String change_issue_status, String webapi_access, 
                                                        String execute_kwxsync, String allowed_status_transitions) {
        
        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only name is required. Each permission is sent only when not blank, so blank ones are
        // left out of the request.
        if(name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_role_permissions"));
                params.add(new BasicNameValuePair("name", name));
                
                if(create_project != null && create_project.length() > 0)
                    params.add(new BasicNameValuePair("create_project", create_project));
                if(manage_roles != null && manage_roles.length() > 0)
                    params.add(new BasicNameValuePair("manage_roles", manage_roles));
                if(manage_users != null && manage_users.length() > 0)
                    params.add(new BasicNameValuePair("manage_users", manage_users));
                if(access_source_files != null && access_source_files.length() > 0)
                    params.add(new BasicNameValuePair("access_source_files", access_source_files));
                if(assign_role != null && assign_role.length() > 0)
                    params.add(new BasicNameValuePair("assign_role", assign_role));
                if(change_project_settings != null && change_project_settings.length() > 0)
                    params.add(new BasicNameValuePair("change_project_settings", change_project_settings));
                if(create_build != null && create_build.length() > 0)
                    params.add(new BasicNameValuePair("create_build", create_build));
                if(delete_build != null && delete_build.length() > 0)
                    params.add(new BasicNameValuePair("delete_build", delete_build));
                if(delete_project != null && delete_project.length() > 0)
                    params.add(new BasicNameValuePair("delete_project", delete_project));
                if(manage_modules != null && manage_modules.length() > 0)
                    params.add(new BasicNameValuePair("manage_modules", manage_modules));
                if(use_local_configuration != null && use_local_configuration.length() > 0)
                    params.add(new BasicNameValuePair("use_local_configuration", use_local_configuration));
                if(change_issue_status != null && change_issue_status.length() > 0)
                    params.add(new BasicNameValuePair("change_issue_status", change_issue_status));
                if(webapi_access != null && webapi_access.length() > 0)
                    params.add(new BasicNameValuePair("webapi_access", webapi_access));
                if(execute_kwxsync != null && execute_kwxsync.length() > 0)
                    params.add(new BasicNameValuePair("execute_kwxsync", execute_kwxsync));
                if(allowed_status_transitions != null && allowed_status_transitions.length() > 0)
                    params.add(new BasicNameValuePair("allowed_status_transitions", allowed_status_transitions));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "update_status".
     * @param project The name of the project.
     * @param ids One or more comma-separated issue IDs.
     * @param status Desired status for the issues specified.
     * @param comment A short description of the status change.
     * @param owner Owner of the issue.
     * @param bug_tracker_id ID of the external reference (bug ID) for this issue.
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> update_status(String project, String ids, String status, String comment, String owner, String bug_tracker_id)
    {
        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Both project and ids are required. ids is passed as one comma-separated string.
        if(project != null && project.length() > 0 && ids != null && ids.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_status"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("ids", ids));
                
                // status is optional, so a request can change only the comment, owner or
                // bug_tracker_id.
                if(status != null && status.length() > 0)
                    params.add(new BasicNameValuePair("status", status));
                if(comment != null && comment.length() > 0)
                    params.add(new BasicNameValuePair("comment", comment));
                if(owner != null && owner.length() > 0)
                    params.add(new BasicNameValuePair("owner", owner));
                if(bug_tracker_id != null && bug_tracker_id.length() > 0)
                    params.add(new BasicNameValuePair("bug_tracker_id", bug_tracker_id));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project or ids argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "update_view".
     * @param project The name of the project.
     * @param name The name of the view to update.
     * @param new_name New name of the view.
     * @param query Query to filter results in the view. This can be any query that is valid in Klocwork Review GUI.
     * @param tags Comma-separated list of tags.
     * @param is_public Set to true if the view is public.
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> update_view(String project, String name, String new_name, String query, String tags, String is_public) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Both project and name are required. new_name, query, tags and is_public are optional.
        if(project != null && project.length() > 0 && name != null && name.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_view"));
                params.add(new BasicNameValuePair("project", project));
                params.add(new BasicNameValuePair("name", name));
                
                if(new_name != null && new_name.length() > 0)
                    params.add(new BasicNameValuePair("new_name", new_name));
                if(query != null && query.length() > 0)
                    params.add(new BasicNameValuePair("query", query));
                if(tags != null && tags.length() > 0)
                    params.add(new BasicNameValuePair("tags", tags));
                if(is_public != null && is_public.length() > 0)
                    params.add(new BasicNameValuePair("is_public", is_public));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project or name argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "users".
     * @param search Optional pattern to match all or part of the returned user names.
     * @param limit Specifies the maximum number of users to return.
     * @return An ArrayList of JSONObjects of the response from the server. Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> users(String search, String limit) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // No argument is required. search and limit are sent only when not blank.
        if(lToken.getLToken(url))
        {
            List <NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "users"));
            
            if(search != null && search.length() > 0)
                params.add(new BasicNameValuePair("search", search));
            if(limit != null && limit.length() > 0)
                params.add(new BasicNameValuePair("limit", limit));

            // Add ltoken information
            params.add(new BasicNameValuePair("user", lToken.getUser()));
            params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

            logRequestSent(params);

            KWRequest req = new KWRequest(url);
            returnVal = req.sendRequest(params);

            getKWRequestErrors(req.errorMessage);
        }
        else
        {
            getLtokenErrors();
            logger.log(Level.SEVERE,"ltoken information has not been obtained");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "version".
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> version() {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // This request takes no arguments, so only the ltoken check can stop it.
        if(lToken.getLToken(url))
        {
            List <NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "version"));

            // Add ltoken information
            params.add(new BasicNameValuePair("user", lToken.getUser()));
            params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

            logRequestSent(params);

            KWRequest req = new KWRequest(url);
            returnVal = req.sendRequest(params);

            getKWRequestErrors(req.errorMessage);
        }
        else
        {
            getLtokenErrors();
            logger.log(Level.SEVERE,"ltoken information has not been obtained");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to perform api request "views".
     * @param project The name of the project.
     * @return An ArrayList of JSONObjects of the response from the server. Null indicates some
     *         type of error occurred.
     */
    public ArrayList<JSONObject> views(String project) {

        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        // Only project is required.
        if(project != null && project.length() > 0)
        {
            if(lToken.getLToken(url))
            {
                List <NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "views"));
                params.add(new BasicNameValuePair("project", project));

                // Add ltoken information
                params.add(new BasicNameValuePair("user", lToken.getUser()));
                params.add(new BasicNameValuePair("ltoken", lToken.getToken()));

                logRequestSent(params);

                KWRequest req = new KWRequest(url);
                returnVal = req.sendRequest(params);

                getKWRequestErrors(req.errorMessage);
            }
            else
            {
                getLtokenErrors();
                logger.log(Level.SEVERE,"ltoken information has not been obtained");
                logger.log(Level.SEVERE,"Request not sent");
            }
        }
        else
        {
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Method to count new, existing and fixed issues. This method performs a report call
     * with the query "State:New,Existing,Fixed" and the State field on the X axis.
     * @param project The name of the project.
     * @param build The name of the desired build.
     * @param open Specifies whether only open defects are counted. If set to true, only defects
     *             whose status is Analyze or Fix (and not "Fix in") are included in the report.
     * @param grouping Specifies how to group reported defects.
     * @return An ArrayList of JSONObjects with the keys "new", "existing" and "fixed". Null if nothing
     *         is returned.
     */
    public ArrayList<JSONObject> getNewExistingFixedIssues(String project, String build, boolean open, String grouping)
    {
        // This method sends no request of its own. The clear here only matters when project is
        // blank, because report() clears the list again before sending.
        errorMessage.clear();
        ArrayList<JSONObject> returnVal = null;
        
        
        if(project != null && project.length() > 0)
        {
            // The base query limits the report to the three states that are counted below; other
            // states never reach the switch.
            String query = "State:New,Existing,Fixed";
            if(open)
            {
                // With open set, the query becomes State:New,Existing,Fixed Status:Analyze,Fix
                // -Status:"Fix in". The leading space keeps the added terms apart from the state
                // filter. The escaped quotes keep the two-word status together as one value.
                query += " Status:Analyze,Fix -Status:\"Fix in\"";
            }
            
            JSONObject temp;
            // report() clears errorMessage again on entry, so after this method the list holds
            // only the errors from that one report request. Only the X axis is set, to State.
            // view, y and both drilldowns are passed as null, so they are left out of the request.
            ArrayList<JSONObject> records = this.report(project, build, query, null, "State", null, null, null, grouping);
            // A null from report is treated as no records. That covers a blank project, an ltoken
            // failure or no response from the server. The loop then does nothing and the method
            // returns null rather than throwing.
            if(records == null)
                records = new ArrayList<>();
            for(JSONObject record : records)
            {
                // optString returns an empty string when rows is missing, and that fails the array
                // check. Such records add nothing to the result.
                if(this.isJSONArray(record.optString("rows")))
                {
                    JSONArray rows = new JSONArray(record.optString("rows"));
                    // The data field is expected to be a bracketed list whose entries line up by
                    // position with rows. Its first and last characters are dropped, and the rest
                    // is split on commas. For data ["4","12","0"] this gives the three entries
                    // "4", "12" and "0", each still wrapped in its quote characters. A count that
                    // itself contains a comma would split into two entries and shift every later
                    // one. Data shorter than two characters makes substring throw
                    // StringIndexOutOfBoundsException.
                    String[] data = record.optString("data").substring(1, record.optString("data").length()-1).split(",");
                    // A new object is made for each record, so counts from different records are
                    // never merged.
                    temp = new JSONObject();
                    // The same index i is used for rows and for data, so the i-th row name labels
                    // the i-th data entry. If data has fewer entries than rows, data[i] throws
                    // ArrayIndexOutOfBoundsException.
                    for(int i = 0; i < rows.length(); i++)
                    {
                        // A row that is not a JSON object is skipped and its data entry goes
                        // unused. The index still advances, so later rows stay matched to their
                        // own data entries.
                        if(this.isJSONObject(rows.optString(i)))
                        {
                            // Only the names New, Existing and Fixed are recognised, and they are
                            // matched case-sensitively. Any other row name falls through the
                            // switch and is ignored.
                            switch(rows.getJSONObject(i).getString("name"))
                            {
                                case "New":
                                    // Each split entry still carries its surrounding quote
                                    // characters, so the first and last character are cut off
                                    // again: "12" with quotes becomes 12 without them. The count
                                    // is stored as a string, not as a number, and callers must
                                    // parse it themselves.
                                    temp.put("new", data[i].substring(1, data[i].length()-1));
                                    break;
                                case "Existing":
                                    temp.put("existing", data[i].substring(1, data[i].length()-1));
                                    break;
                                case "Fixed":
                                    temp.put("fixed", data[i].substring(1, data[i].length()-1));
                                    break;                               
                            }
                        }
                    }
                    // Any of the three states that the server did not return is filled with "0".
                    // This way every object added to the result has the keys new, existing and
                    // fixed.
                    if(!temp.has("new"))
                        temp.put("new", "0");
                    if(!temp.has("existing"))
                        temp.put("existing", "0");
                    if(!temp.has("fixed"))
                        temp.put("fixed", "0");
                    // returnVal stays null until the first usable record, so a response with no
                    // usable records returns null, not an empty list. Each record with a rows
                    // array adds exactly one object, in record order.
                    if(returnVal != null)
                    {
                        returnVal.add(temp);
                    }
                    else
                    {
                        returnVal = new ArrayList<>();
                        returnVal.add(temp);
                    }
                }
            }

        }
        else
        {
            // Nothing is added to errorMessage here either; for a blank project, only the log
            // records why null was returned.
            logger.log(Level.SEVERE,"project argument is blank");
            logger.log(Level.SEVERE,"Request not sent");
        }

        return returnVal;
    }
    
    /**
     * Log info that includes the String representation of the List of parameters used to query
     * the Klocwork server. Values of the ltoken and password parameters are masked.
     * @param params A List of the parameters used to query the server. List is an instance
     *               of NameValuePair objects.
     */
    private void logRequestSent(List <NameValuePair> params)
    {
        logger.log(Level.FINE, "Sending request:");
        // The string is built by concatenation in a loop. The longest lists here, from create_role
        // and update_role_permissions, hold at most nineteen pairs.
        String request = "";
        for(NameValuePair param : params)
        {
            String value = param.getValue();
            // Only parameters named ltoken, password and sourcePassword are masked. Any new
            // parameter that carries a secret must be added to this check, or its value will be
            // written to the log. The user name is always logged in full.
            if("ltoken".equals(param.getName()) || "password".equals(param.getName()) || "sourcePassword".equals(param.getName()))
                value = "****";
            // Every pair, including the first, gets a leading "&". For action builds, project p
            // and user u, the string is &action=builds&project=p&user=u&ltoken=****. Pairs appear
            // in the order they were added to the list.
            request += "&" + param.getName()+ "=" + value;
        }
        
        // Both messages are logged at FINE, so they only appear when the logger is set to that
        // level or lower. The path shown is the server url followed by /review/api.
        logger.log(Level.FINE, "\"{0}\" {1}/review/api",new Object[]{request,this.url});
    }

    /**
     * Method to determine if the specified String is a valid JSONArray.
     * @param test String to be tested for being a valid JSONArray
     * @return Value of true if String is a JSONArray and false otherwise.
     */
    private boolean isJSONArray(String test) {
        try {
            // Parsing the string is the whole check. The parsed array is discarded, and the caller
            // parses the same string again when the check passes.
            new JSONArray(test);
        } catch (JSONException ex) {
            // A failed parse is expected for records without a rows array. It is logged only at
            // FINE, together with the raw text.
            logger.log(Level.FINE, "Klocwork server response is not valid JSONArray");
            logger.log(Level.FINE, test);
            return false;
        }
        return true;
    }
    
    /**
     * Method to determine if the specified String is a valid JSONObject.
     * @param test String to be tested for being a valid JSONObject
     * @return Value of true if String is a JSONObject and false otherwise.
     */
    private boolean isJSONObject(String test) {
        try {
            // The check works the same way as isJSONArray: parsing is the test, and the parsed
            // object is discarded.
            new JSONObject(test);
        } catch (JSONException ex) {
            // Failures are logged at FINE with the raw text and are not added to errorMessage.
            logger.log(Level.FINE, "Klocwork server response is not valid JSONArray");
            logger.log(Level.FINE, test);
            return false;
        }
        return true;
    }

    /**
     * Method to get errors associated with generating "ltoken" information. If produced,
     * the lTokens error message is simply appended to the errorMessage object for this KWApi instance.
     */
    private void getLtokenErrors()
    {
        // Messages are appended in their original order after anything already in errorMessage.
        if(!lToken.errorMessage.isEmpty())
        {
            for(JSONObject message : lToken.errorMessage)
            {
                this.errorMessage.add(message);
            }
            // lToken lives as long as this KWApi instance, so its error list is cleared after
            // copying. Otherwise the same ltoken errors would be copied again on the next failed
            // call.
            lToken.errorMessage.clear();
        }
    }

    /**
     * Method to get errors associated with sending request to Klocwork server. The
     * errors are appended to the errorMessage object for this KWApi instance.
     * @param errors The error messages resulting from performing a request to the server.
     */
    private void getKWRequestErrors(ArrayList <JSONObject> errors)
    {
        // The source list is not cleared, because each KWRequest is created for a single call and
        // dropped afterwards.
        if(!errors.isEmpty())
        {
            for(JSONObject error : errors)
            {
                this.errorMessage.add(error);
            }
        }
    }
}
