/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package com.evrino.rollereye.Api;

public interface RollerEyeServiceApi {

}
