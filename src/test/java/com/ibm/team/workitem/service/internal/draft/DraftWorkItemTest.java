/*
 * Checks that a draft made by the EMF factory has the draft class, holds a work item, and reports
 * both its set state and its change notifications. An adapter records the event type of each
 * notification in order, and the work item is then set and unset, so the recorded list must hold
 * SET followed by UNSET.
 */
package com.ibm.team.workitem.service.internal.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.junit.Test;

public class DraftWorkItemTest {

	@Test
	public void draftHoldsWorkItemAndNotifiesSetAndUnset() {
		DraftWorkItem draft = DraftFactory.eINSTANCE.createDraftWorkItem();
		EObject eDraft = (EObject) draft;
		assertSame(DraftPackage.eINSTANCE.getDraftWorkItem(), eDraft.eClass());
		// Collects the event types in arrival order. The adapter is added before setWorkItem so
		// that the SET event is recorded.
		final List<Integer> events = new ArrayList<Integer>();
		eDraft.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification msg) {
				events.add(msg.getEventType());
			}
		});
		assertFalse(draft.isSetWorkItem());
		WorkItemImpl workItem = new WorkItemImpl();
		draft.setWorkItem(workItem);
		assertTrue(draft.isSetWorkItem());
		assertSame(workItem, draft.getWorkItem());
		draft.unsetWorkItem();
		assertFalse(draft.isSetWorkItem());
		assertNull(draft.getWorkItem());
		// Two events at most: the isSetWorkItem and getWorkItem calls must send no notification.
		assertEquals(2, events.size());
		assertEquals(Notification.SET, events.get(0).intValue());
		assertEquals(Notification.UNSET, events.get(1).intValue());
	}
}
