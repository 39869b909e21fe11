package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory class for activity type implementations
 */
public class ActivityTypeFactory
{
	public static final String TYPE_WORKITEM_CREATE = "http://galbenia.net/ns/cm#work-item/create"; // Atom activity type for work item creation, i.e. issue creation //$NON-NLS-1$
	public static final String TYPE_WORKITEM_INPROGRESS = "http://galbenia.net/ns/cm#work-item/inprogress"; // Atom activity type for work item working on, i.e. issue working on //$NON-NLS-1$
	public static final String TYPE_WORKITEM_RESOLVE = "http://galbenia.net/ns/cm#work-item/resolve"; // Atom activity type for work item resolving, i.e. issue resolution //$NON-NLS-1$
	public static final String TYPE_WORKITEM_REOPEN = "http://galbenia.net/ns/cm#work-item/reopen"; // Atom activity type for work item reopening //$NON-NLS-1$
	public static final String TYPE_WORKITEM_CHANGE = "http://galbenia.net/ns/cm#work-item/change"; // Atom activity type for work item change, i.e. issue modification //$NON-NLS-1$
	public static final String TYPE_COMMENT_ADD = "http://galbenia.net/ns/cm#comment/add"; // Atom activity type for comment addition, i.e. add comment //$NON-NLS-1$
	public static final String TYPE_APPROVAL_ADD = "http://galbenia.net/ns/cm#approval/add"; // Atom activity type for approval addition //$NON-NLS-1$
	public static final String TYPE_APPROVAL_REMOVE = "http://galbenia.net/ns/cm#approval/remove"; // Atom activity type for approval removal //$NON-NLS-1$
	public static final String TYPE_APPROVAL_APPROVE = "http://galbenia.net/ns/cm#approval/approve"; // Atom activity type for approval approvement //$NON-NLS-1$
	public static final String TYPE_APPROVAL_REJECT = "http://galbenia.net/ns/cm#approval/reject"; // Atom activity type for approval rejection //$NON-NLS-1$
	public static final String TYPE_MESSAGE_RECEIVE = "http://galbenia.net/ns/cm#mention/message"; // Atom activity type for receiving message(s) //$NON-NLS-1$
	public static final String TYPE_REQUEST_RECEIVE = "http://galbenia.net/ns/cm#mention/request"; // Atom activity type for receiving request(s) //$NON-NLS-1$
	public static final String TYPE_REQUEST_CANCEL = "http://galbenia.net/ns/cm#mention/cancel"; // Atom activity type for cancelling request(s) //$NON-NLS-1$
	
	/**
	 * A separate lock object so that outside code cannot synchronize on the same monitor.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Read without the lock in getInstance. Because the field is not volatile, the double-checked
	 * pattern there relies on the map being filled in the constructor.
	 */
	private static ActivityTypeFactory INSTANCE = null;
	
	/**
	 * Maps each Atom activity type URI to its implementation. Each class must declare a public
	 * (IFeedEntry, IWorkItemServer) constructor, or createActivityType returns null for it.
	 */
	private Map<String, Class< ? extends AbstractActivityType>> fActivityTypes = new HashMap<String, Class< ? extends AbstractActivityType>>();
	
	/**
	 * Get the singleton instance
	 * @return the instance
	 */
	protected static ActivityTypeFactory getInstance()
	{
		// Double-checked initialisation copies the field into a local, so the null test and the
		// return see the same reference.
		ActivityTypeFactory result = INSTANCE;
		if (result == null)
		{
			synchronized (LOCK)
			{
				result = INSTANCE;
				if (result == null)
				{
					INSTANCE = result = new ActivityTypeFactory();
				}
			}
		}
		return result;
	}

	/**
	 * Constructor
	 */
	protected ActivityTypeFactory()
	{
		// Every TYPE_ constant must be registered here. An unregistered URI yields no activity
		// type.
		fActivityTypes.put(TYPE_WORKITEM_CREATE, WorkItemCreateActivityType.class);
		fActivityTypes.put(TYPE_WORKITEM_CHANGE, WorkItemChangeActivityType.class);
		fActivityTypes.put(TYPE_WORKITEM_INPROGRESS, WorkItemInProgressActivityType.class);
		fActivityTypes.put(TYPE_WORKITEM_RESOLVE, WorkItemResolveActivityType.class);
		fActivityTypes.put(TYPE_WORKITEM_REOPEN, WorkItemReopenActivityType.class);
		fActivityTypes.put(TYPE_COMMENT_ADD, CommentAddActivityType.class);
		fActivityTypes.put(TYPE_MESSAGE_RECEIVE, MessageReceiveActivityType.class);
		fActivityTypes.put(TYPE_APPROVAL_ADD, ApprovalDescAddActivityType.class);
		fActivityTypes.put(TYPE_APPROVAL_REMOVE, ApprovalDescRemoveActivityType.class);
		fActivityTypes.put(TYPE_APPROVAL_APPROVE, ApprovalApproveActivityType.class);
		fActivityTypes.put(TYPE_APPROVAL_REJECT, ApprovalRejectActivityType.class);
		fActivityTypes.put(TYPE_REQUEST_RECEIVE, RequestReceiveActivityType.class);
		fActivityTypes.put(TYPE_REQUEST_CANCEL, RequestCancelActivityType.class);
	}
	
	/**
	 * Service method to get activity type implementation for given feed item
	 * @param typeId ; the activity type id
	 * @param entry ; the feed item
	 * @param server ; the work item server
	 * @return the activity type instance or <b>null</b> if unknown or not instantiable
	 */
	public static IActivityType createActivityType(String typeId, IFeedEntry entry, IWorkItemServer server)
	{
		// Unknown or null ids both end up returning null, because HashMap accepts a null key.
		Class< ? extends IActivityType> clazz = getInstance().getActivityType(typeId);
		if (clazz != null)
		{
			try
			{
				// Instantiated reflectively with a new instance per call. Each reflective failure
				// below is swallowed and falls through to null.
				return clazz.getConstructor(new Class[] {IFeedEntry.class, IWorkItemServer.class}).newInstance(new Object[] {entry, server});
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (SecurityException e)
			{
			}
			catch (InstantiationException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
			catch (NoSuchMethodException e)
			{
			}
		}
		return null;
	}

	/**
	 * Get the activity type implementation for given activity type id
	 * @param typeId ; the activity type id
	 * @return the type implementation class or <b>null</b> if unknown
	 */
	protected Class< ? extends IActivityType> getActivityType(String typeId)
	{
		// Overridable so that a test factory installed through setSingletonInstance can supply
		// other mappings.
		return fActivityTypes.get(typeId);
	}
	
	/**
	 * Set the singleton instance
	 * @param instance ; the instance to set
	 */
	protected static void setSingletonInstance(ActivityTypeFactory instance)
	{
		// Replaces the singleton without locking. Passing null makes the next getInstance build a
		// fresh default factory.
		INSTANCE = instance;
	}
	
}
