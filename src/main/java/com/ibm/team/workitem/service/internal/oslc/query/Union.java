/*
 * Data-free marker node that a Query list holds between unioned terms.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public class Union extends Node {
    public Union() {
        super();
    }
}
