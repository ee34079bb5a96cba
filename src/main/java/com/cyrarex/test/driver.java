package com.cyrarex.test;

import com.cyrarex.kwjlib.KWApi;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 *
 * Simple driver to invoke the kwjlib API library and search
 * the 'Jena' project, printing the returned JSON objects
 * and any errors.
 */

public class driver {

    public static void main(String[] args) {

        String url = args.length > 0 ? args[0] : "http://buildhost.example:8080";
        KWApi test = new KWApi(url);

        String project = "Jena";
        // The query keeps defects whose status is Analyze or Fix and excludes any whose status
        // matches 'Fix in'.
        String query = "status:Analyze,Fix -status:'Fix in'";
        
        // set of resources, left unspecified
        String resources = null;

        // set of desired defect attributes, left unspecified
        String attrs = null;

        // set of desired page/line attributes, left unspecified
        String page = null;

        ArrayList<JSONObject> responses = test.search(project, query, resources, attrs, page);

        // A null result skips the size and response lines but not the error loop below.
        if (responses != null) {
            System.out.println("Response size=" + responses.size());
            for (JSONObject response : responses) {
                System.out.println("\t" + response.toString());
            }
        }
        // Display error(s) (if any)
        for (JSONObject response : test.errorMessage) {
            System.out.println("ERROR: \t" + response.toString());
        }
    }
}
