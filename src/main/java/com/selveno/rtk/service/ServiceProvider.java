/*
 * Lets a component hand out the running RtkService instance.
 */
package com.selveno.rtk.service;

public interface ServiceProvider {
  RtkService getService();
}
