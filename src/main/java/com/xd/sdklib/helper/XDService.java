/*
 * Base of the SDK's server clients (XDServerService).
 */
package com.xd.sdklib.helper;

public class XDService {
}
