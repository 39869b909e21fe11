// Stand-in for the host platform's BaseReferenceQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.links.internal.links.query;

public abstract class BaseReferenceQueryModel {
}
