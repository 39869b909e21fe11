/*
 * Empty abstract base type with no members or behavior.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public abstract class Node {
}
