/*
 * Declares the push SDK's PushService under an app-owned class, adding no behavior.
 */
package com.ralrolix.service;

import com.igexin.sdk.PushService;

public class GtPushService extends PushService {

}
