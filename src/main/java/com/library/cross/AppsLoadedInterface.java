/*
 * Callback that receives the parsed JSON reply of the promotion request.
 */
package com.library.cross;

import org.json.JSONObject;

public interface AppsLoadedInterface {
     void appsLoaded(JSONObject jsonResponse);
}
