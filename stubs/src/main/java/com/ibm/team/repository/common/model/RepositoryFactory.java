// Stand-in for the host platform's RepositoryFactory: creates the repository's own items (change events) as item proxies.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ItemProxy;

public class RepositoryFactory {

	public static final RepositoryFactory eINSTANCE = new RepositoryFactory();

	public ChangeEvent createChangeEvent() {
		return ItemProxy.create(ChangeEvent.class, IChangeEvent.ITEM_TYPE);
	}

	public Scored createScored() {
		return new Scored();
	}

	public ReconcileReport createReconcileReport() {
		return new ReconcileReport() {
		};
	}

	/** A new content reference, holding the values set on it. */
	public Content createContent() {
		return new Content() {
		};
	}
}
