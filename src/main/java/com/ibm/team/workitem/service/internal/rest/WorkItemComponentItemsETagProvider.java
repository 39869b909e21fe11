/*
 * Reuses ResourceETagProvider's behaviour unchanged and exposes it through the IItemETagProvider
 * interface.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.service.IItemETagProvider;
import com.ibm.team.workitem.service.internal.oslc.ResourceETagProvider;

public class WorkItemComponentItemsETagProvider extends ResourceETagProvider implements IItemETagProvider {
}
