/*
 * Stand-in for the app-update SDK's answer (com.umeng.update.UpdateResponse), which no registry
 * serves. The stand-in never has a newer version, so it carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
