/*
 * String keys under which each field of the step's mapping data is looked up.
 */
package com.valvono.plugin.jenkins;

public interface Constants {
  // Step mapping keys
  String KEY_SERVER = "server";
  String KEY_JOB = "job";
  String KEY_PARAMS = "parameters";
  String KEY_WAIT = "wait";
  String KEY_TRUST = "trust";
  String KEY_FOLDER = "folder";
}
