// Stand-in for the host platform's ILinkFactory: makes new (unsaved) links of a link type between a source and a target reference.
package com.ibm.team.links.common.factory;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;

public interface ILinkFactory {

	ILinkFactory INSTANCE = new ILinkFactory() {
		public ILink createLink(final String linkTypeId, final IReference source, final IReference target) {
			final java.util.Date created = new java.util.Date();
			return (ILink) java.lang.reflect.Proxy.newProxyInstance(ILinkFactory.class.getClassLoader(), new Class<?>[] { ILink.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getLinkTypeId": return linkTypeId; //$NON-NLS-1$
				case "getSourceRef": return source; //$NON-NLS-1$
				case "getTargetRef": return target; //$NON-NLS-1$
				case "getOtherRef": return args[0] == source ? target : source; //$NON-NLS-1$
				case "modified": return created; //$NON-NLS-1$
				case "hashCode": return System.identityHashCode(proxy); //$NON-NLS-1$
				case "equals": return proxy == args[0]; //$NON-NLS-1$
				case "toString": return linkTypeId + ':' + source + "->" + target; //$NON-NLS-1$ //$NON-NLS-2$
				default: return null;
				}
			});
		}
	};

	/** A new link of the link type from source to target. */
	ILink createLink(String linkTypeId, IReference source, IReference target);
}
