/*
 * Request methods; name() gives the verb passed to setRequestMethod.
 */
package com.ibm.team.workitem.service.internal.importer.util;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    OPTIONS;
}
