/*
 * Maps a work item attribute to a label provider that turns its values into display text and icon
 * URLs. getLabelProviderClass picks a provider class from the static tables and type checks. If
 * nothing matches, a plain ServerLabelProvider is used. The class is instantiated by reflection,
 * and init then stores the attribute, workflow info, localization context and IWorkItemCommon that
 * every later call reads. Item handles in values are resolved through the auditable common, using
 * a small profile from PROVIDER_PROFILES when one is registered. Subclasses handle the values they
 * recognise and fall back to the base getText, which renders through AttributeExpression.toString.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.workflow.InternalWorkflowKeys;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Create a label provider for an attribute.
 */
public class AttributeServerLabelProviderFactory {

	/** Special providers. */
	private static final HashMap<String, Class<? extends ServerLabelProvider>> PROVIDERS = new HashMap<String, Class<? extends ServerLabelProvider>>();
	
	/** Providers for types. */
	private static final HashMap<String, Class<? extends ServerLabelProvider>> TYPE_PROVIDERS = new HashMap<String, Class<? extends ServerLabelProvider>>();
	
	/** Item profiles for label providers. */
	private static final HashMap<String, ItemProfile<?>> PROVIDER_PROFILES = new HashMap<String, ItemProfile<?>>();
	
	static {
		// special providers
		PROVIDERS.put(IWorkItem.STATE_PROPERTY, StateLabelProvider.class);
		// getLabelProviderClass checks these attribute-specific entries before any type entry, so
		// the state, resolution and context id attributes always get these providers whatever
		// their type.
		PROVIDERS.put(IWorkItem.RESOLUTION_PROPERTY, ResolutionLabelProvider.class);
		PROVIDERS.put(IItem.CONTEXT_ID_PROPERTY, SecurityContextLabelProvider.class);
		
		// type providers
		TYPE_PROVIDERS.put("type", TypeLabelProvider.class);
		// Severity and priority map straight to the enumeration provider; other enumeration types
		// reach it only through the isEnumerationAttributeType check in getLabelProviderClass.
		TYPE_PROVIDERS.put("severity", EnumerationLabelProvider.class);
		TYPE_PROVIDERS.put("priority", EnumerationLabelProvider.class);
		TYPE_PROVIDERS.put("timestamp", DateLabelProvider.class);
		TYPE_PROVIDERS.put("category", CategoryLabelProvider.class);
		TYPE_PROVIDERS.put("interval", IterationLabelProvider.class);

		TYPE_PROVIDERS.put("mediumHtml", HTMLLabelProvider.class);
		TYPE_PROVIDERS.put("html", HTMLLabelProvider.class);
		// Mapping types to the base class still counts as a match, so hasLabelProvider returns
		// true for them even though the provider created is the same as for an unmapped type.
		TYPE_PROVIDERS.put("smallString", ServerLabelProvider.class);
		TYPE_PROVIDERS.put("mediumString", ServerLabelProvider.class);
		TYPE_PROVIDERS.put("string", ServerLabelProvider.class);
		TYPE_PROVIDERS.put("boolean", ServerLabelProvider.class);
		TYPE_PROVIDERS.put("contributor", ServerLabelProvider.class);
		TYPE_PROVIDERS.put("deliverable", ServerLabelProvider.class);
		
		// Numeric durations and decimals get formatting providers, while float, integer and long
		// values use the plain toString rendering.
		TYPE_PROVIDERS.put("duration", DurationLabelProvider.class);
		TYPE_PROVIDERS.put("float", ServerLabelProvider.class);
		TYPE_PROVIDERS.put("decimal", DecimalLabelProvider.class);
		TYPE_PROVIDERS.put("integer", ServerLabelProvider.class);
		TYPE_PROVIDERS.put("long", ServerLabelProvider.class);
		
		TYPE_PROVIDERS.put("tags", TagsLabelProvider.class);
        TYPE_PROVIDERS.put("teamArea", ServerLabelProvider.class);
        TYPE_PROVIDERS.put("processArea", ServerLabelProvider.class);
        TYPE_PROVIDERS.put("projectArea", ServerLabelProvider.class);
        TYPE_PROVIDERS.put("workItem", WorkItemLabelProvider.class);
        TYPE_PROVIDERS.put("stringList", StringListLabelProvider.class);
        
		// Keys are built by getItemTypeKey, the same way getItemProfile builds them. When
		// getElement resolves a handle of one of these item types, it uses the profile registered
		// here.
		PROVIDER_PROFILES.put(getItemTypeKey(IContributor.ITEM_TYPE), ItemProfile.CONTRIBUTOR_DEFAULT);
		PROVIDER_PROFILES.put(getItemTypeKey(ICategory.ITEM_TYPE), ICategory.SMALL_PROFILE);
		PROVIDER_PROFILES.put(getItemTypeKey(IIteration.ITEM_TYPE), ItemProfile.ITERATION_DEFAULT);
		PROVIDER_PROFILES.put(getItemTypeKey(IWorkItem.ITEM_TYPE), IWorkItem.SMALL_PROFILE);
		PROVIDER_PROFILES.put(getItemTypeKey(IProjectArea.ITEM_TYPE), ItemProfile.PROJECT_AREA_DEFAULT);
		PROVIDER_PROFILES.put(getItemTypeKey(ITeamArea.ITEM_TYPE), ItemProfile.TEAM_AREA_DEFAULT);
	}
	
	/**
	 * Get the key to find a profile for an item type.
	 */
	private static String getItemTypeKey(IItemType type) {
		// Namespace URI and name are joined with no separator, e.g. namespace "ns" and name "X"
		// give the key "nsX".
		return new StringBuilder().append(type.getNamespaceURI()).append(type.getName()).toString();		
	}
	
	/**
	 * Get a profile for an item type.
	 */
	private static ItemProfile<?> getItemProfile(IItemType type) {
		// Item types without a registered profile are resolved with a full profile for that type.
		ItemProfile<?> profile = PROVIDER_PROFILES.get(getItemTypeKey(type));
		if (profile == null)
			profile = ItemProfile.createFullProfile(type);
		return profile;
	}
	
	/**
	 * Test to see if a label provider exists for the attribute name and type.
	 */
	public static boolean hasLabelProvider(String attributeIdentifier, String typeIdentifier) {
		// True when any lookup stage matches, including the enumeration and enumeration-list
		// checks. False still leaves createLabelProvider able to return a base
		// ServerLabelProvider.
		if (getLabelProviderClass(attributeIdentifier, typeIdentifier) != null)
			return true;
		return false;
	}	

	/**
	 * Create a label provider for an attribute. 
	 */
	public static IServerLabelProvider createLabelProvider(
			IAttribute attribute, IWorkflowInfo info, Locale locale, IWorkItemCommon workItemCommon) {
	    
		// A null locale passes a null context on; getLocalizationContext later replaces it with
		// the default context.
		return createLabelProviderWithLocalizationContext(attribute, info,
		        locale != null ? LocalizationContext.createCustomContext(locale) : null, workItemCommon);
	}
	
	/**
	 * Create a label provider for an attribute. 
	 */
	public static IServerLabelProvider createLabelProviderWithLocalizationContext(
	        IAttribute attribute, IWorkflowInfo info, LocalizationContext localizationContext, IWorkItemCommon workItemCommon) {
		// The provider must be initialised before use, since its getters read the fields that init
		// sets. The returned provider is bound to this one attribute.
		Class<? extends ServerLabelProvider> providerClass = getLabelProviderClass(attribute.getIdentifier(), attribute.getAttributeType());
		ServerLabelProvider labelProvider = createLabelProvider(providerClass);
		labelProvider.init(attribute, info, localizationContext, workItemCommon);
		return labelProvider;
	}
	
	/**
	 * Create a label provider for a class type.
	 */
	private static ServerLabelProvider createLabelProvider(Class<? extends ServerLabelProvider> providerClass) {
		// A null class means no lookup stage matched, so the base provider with toString rendering
		// is used.
		if (providerClass == null)
			return new ServerLabelProvider();
		else {
			try {
				// Needs an accessible no-arg constructor; reflection failures are wrapped in
				// RuntimeException so callers see no checked exception.
				return providerClass.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * The first hit wins, in this order: attribute identifier in PROVIDERS, type identifier in
	 * TYPE_PROVIDERS, the value-type id from Utils in TYPE_PROVIDERS, then the enumeration and
	 * enumeration-list type checks. For example, the state attribute gets StateLabelProvider
	 * before its type is ever looked up. Null means no stage matched.
	 */
	private static Class<? extends ServerLabelProvider> getLabelProviderClass(String attributeIdentifier, String typeIdentifier) {
		Class<? extends ServerLabelProvider> providerClass;
		// see if there is a special provider for a certain attribute
		providerClass = PROVIDERS.get(attributeIdentifier);
		if (providerClass == null)
			// see if there is a provider based on the type of this attribute
			providerClass = TYPE_PROVIDERS.get(typeIdentifier);
		if (providerClass == null) {
			// attributes derived from value types use the label provider from their value type
			String type = Utils.getValueAttributeTypeId(attributeIdentifier, typeIdentifier);
			// Reached only when neither the attribute identifier nor the type identifier had an
			// entry.
			providerClass = TYPE_PROVIDERS.get(type);
		}
		// These checks come after the table lookups, so types listed in TYPE_PROVIDERS, such as
		// severity and priority, never reach them.
		if (providerClass == null && AttributeTypes.isEnumerationAttributeType(typeIdentifier))
			providerClass = EnumerationLabelProvider.class;
		if (providerClass == null && AttributeTypes.isEnumerationListAttributeType(typeIdentifier))
			providerClass = EnumerationListLabelProvider.class;
		return providerClass;
	}
	

	/**
	 * Server label provider for an attribute.
	 * Initialized for a specific attribute.
	 * If the value is not recognized just return the value. Do not throw exception.
	 */
	public static class ServerLabelProvider implements IServerLabelProvider {
		
		/**
		 * fAttribute and fWorkItemCommon are set by init and dereferenced without null checks by
		 * getProjectArea, getAuditableCommon and getWorkItemCommon.
		 */
		private IAttribute fAttribute;
		private IWorkflowInfo fWorkflowInfo;
		/**
		 * May be null after init; getLocalizationContext fills in the default on first use.
		 */
		private LocalizationContext fLocalizationContext;
		private IWorkItemCommon fWorkItemCommon;

		/**
		 * Default label provider. getText uses AttributeExpression.toString().
		 */
		public ServerLabelProvider() {
			super();
		}
		
		/**
		 * The base provider has no image; subclasses whose values carry icons override this.
		 */
		public URL getImageUrl(Object element) {
			return null;
		}
		
		public String getText(Object element) {
			// Handles and context UUIDs are resolved first; a null resolved element is shown as
			// the unassigned literal.
			element = getElement(element);
			if (element == null)
				return Literals.getUnassignedLiteral(null);
			return AttributeExpression.toString(element);
		}
		
		/**
		 * Replaces the info given to init. The state and resolution providers use it before
		 * falling back to the project area's cached combined workflow info.
		 */
		public void setWorkflowInfo(IWorkflowInfo workflowInfo){
			fWorkflowInfo = workflowInfo;
		}
				
		/**
		 * The factory calls this once, right after construction. Overrides must call super so that
		 * the shared fields are set.
		 */
		protected void init(IAttribute attribute, IWorkflowInfo info, LocalizationContext localizationContext, IWorkItemCommon workItemCommon) {
			fAttribute = attribute;
			fWorkItemCommon = workItemCommon;
			fWorkflowInfo = info;
			fLocalizationContext = localizationContext;
		}
		
		protected IAttribute getAttribute() {
			return fAttribute;
		}
		
		protected IAuditableCommon getAuditableCommon() {
			return fWorkItemCommon.getAuditableCommon();
		}
		
		protected IWorkItemCommon getWorkItemCommon() {
			return fWorkItemCommon;
		}
		
		/**
		 * Project area for the workflow, work item type and enumeration lookups in subclasses.
		 */
		protected IProjectAreaHandle getProjectArea() {
			return fAttribute.getProjectArea();
		}
		
		protected IWorkflowInfo getWorkflowInfo(){
			return fWorkflowInfo;
		}
		
		protected LocalizationContext getLocalizationContext() {
			// Lazily defaulted, so a null context given to init still yields a usable context
			// here.
			if (fLocalizationContext == null)
				fLocalizationContext = LocalizationContext.getDefault();
			return fLocalizationContext;
		}
		
		/**
		 * Resolve an auditable handle or an access context id; other values are returned as is.
		 */
		protected Object getElement(Object element) {
			// Handles that already have full state are returned unchanged; others are fetched with
			// the profile for their item type. Permission and not-found failures are replaced by
			// the literals from Literals. Other repository errors are logged, and the unresolved
			// handle is returned for toString rendering.
			if (element instanceof IAuditableHandle) {
				IAuditableHandle handle = (IAuditableHandle)element;
				if (handle.hasFullState())
					return handle;
				try {
					return getAuditableCommon().resolveAuditable(handle, getItemProfile(handle.getItemType()), null);
				} catch (PermissionDeniedException e) {
					return Literals.getNoPermissionLiteral(null);
				} catch (ItemNotFoundException e) {
					return Literals.getNotFoundLiteral(null);
				} catch (TeamRepositoryException e) {
					log("Could not resolve auditable: "
							+ handle.getItemType().getName()
							+ ", itemId: " + handle.getItemId().getUuidValue(), e);
					return element;
				}
			} else if (element instanceof UUID) {
				return getAuditableCommon().resolveAccessContext((UUID)element, null);
			}
			return element;
		}
				
		/**
		 * Force url to point to remote repository.
		 */
		protected URL getRemoteURL(URL url) {
			// Rebases the URL onto the repository URI of the current request; this needs the
			// auditable common to be an IAuditableServer for the cast. A null URL, a malformed URL
			// or one that cannot be parsed yields null, with the failures logged, so the caller
			// shows no image.
			try {
				if (url == null)
					return null;
				return ResourceLocation.getRemoteResourceURL(url.toURI(), ((IAuditableServer)getAuditableCommon()).getRequestRepositoryURI());
			} catch (MalformedURLException e) {
				log(e.getMessage(), e);
				return null;
			} catch (URISyntaxException e) {
				log(e.getMessage(), e);
				return null;
			}
		}
		
		/**
		 * Not-found errors are logged as a message only; all other exceptions are logged with the
		 * exception.
		 */
		protected void log(String message, Exception e) {
			if (e instanceof ItemNotFoundException)
				WorkItemServicePlugin.getDefault().log(message);
			else
				WorkItemServicePlugin.getDefault().log(message, e);
		}
	}
	
	/**
	 * Label provider for Date attributes.
	 */
	static class DateLabelProvider extends ServerLabelProvider {
		
		/**
		 * Dates render as epoch milliseconds, e.g. a Date one second after the epoch gives "1000";
		 * other values use the base text.
		 */
		public String getText(Object element) {
			if (element instanceof Date)
				return String.valueOf(((Date)element).getTime());
			return super.getText(element);
		}
		
	}

	/**
	 * Label provider for Decimal attributes.
	 */
	static class DecimalLabelProvider extends ServerLabelProvider {
		/**
		 * Built in init from the context passed there, before any lazy defaulting by
		 * getLocalizationContext.
		 */
		private NumberFormat fFormat;
		
		protected void init(IAttribute attribute, IWorkflowInfo info,
				LocalizationContext localizationContext, IWorkItemCommon workItemCommon) {
			super.init(attribute, info, localizationContext, workItemCommon);
			fFormat = LocalizationContext.createDecimalFormat(localizationContext);
		}
		
		public String getText(Object element) {
			if (element instanceof BigDecimal)
				return fFormat.format((BigDecimal)element);
			return super.getText(element);
		}
		
		public URL getImageUrl(Object element) {
			return null;
		}
	}

	/**
	 * Label provider for Duration attributes.
	 */
	static class DurationLabelProvider extends ServerLabelProvider {
		/**
		 * Created on the first numeric value and reused afterwards. getText is synchronized so
		 * that concurrent calls neither build nor use it at the same time.
		 */
		private DurationFormat fDurationFormat = null;
		
		public synchronized String getText(Object element)
		{
			if (element instanceof Number)
			{
				if (fDurationFormat == null) 
				{
					// Built once: the locale is the first one from ClientMessages.getLocales(),
					// the largest output unit is hours, and unspecified durations show the
					// unassigned-duration message.
					Locale locale = (Locale) ClientMessages.getLocales().nextElement();	
					fDurationFormat = new DurationFormat(locale);
					fDurationFormat.setUpperBoundOutputUnit(DurationFormat.Units.Hours);
					fDurationFormat.setUnspecifiedString
						(Messages.getClientString("AttributeServerLabelProviderFactory.UNASSIGNED_DURATION")); //$NON-NLS-1$
				}
				// Any Number is truncated to a long before being wrapped, e.g. a Double 2.9
				// becomes 2.
				return fDurationFormat.format(new Duration (((Number) element).longValue()));				
			}
			return super.getText(element);
		}
	}

	/**
	 * Label provider for Resolution attributes.
	 */
	static class ResolutionLabelProvider extends ServerLabelProvider {
		
		public String getText(Object element) {
			// Recognised values show the resolution name from the workflow info; everything else
			// falls to the base text.
			Identifier<IResolution> resolution = getResolution(element);
			if (resolution != null)
				return getName(resolution);
			return super.getText(element);
		}

		public URL getImageUrl(Object element) {
			Identifier<IResolution> resolution = getResolution(element);
			if (resolution != null) {
				URL iconUrl = getIconURL(resolution);
				return getRemoteURL(iconUrl);
			}
			return super.getImageUrl(element);
		}

		/**
		 * Get the workflow resolution for the element.
		 * The element can be the id string, id or the numeric resolution.
		 */
		private Identifier<IResolution> getResolution(Object element) {
			// Checks run in order. An Identifier is cast unchecked, and a non-empty String or an
			// Integer becomes an identifier of its text, e.g. 3 gives "3". Anything else,
			// including null, gives null.
			if (element instanceof Identifier<?>)
				return (Identifier<IResolution>)element;
			if (element instanceof String && element.toString().length() > 0)
				return Identifier.create(IResolution.class, element.toString());
			if (element instanceof Integer) {
				int state = (Integer)element;
				return Identifier.create(IResolution.class, Integer.toString(state));
			}
			// Only the empty string reaches this point among strings, since the earlier check took
			// non-empty ones. It maps to the legacy unresolved resolution.
			if ("".equals(element)) {
				return InternalWorkflowKeys.LEGACY_ECLIPSEWAY_RESOLUTION_UNRESOLVED;
			}
			return null;
		}

		private URL getIconURL(Identifier<IResolution> resolution) {
			// Prefers the workflow info given to init or setWorkflowInfo; without one, the project
			// area's cached combined workflow info answers.
			if (getWorkflowInfo() != null)
				return getWorkflowInfo().getResolutionIconName(resolution);
			else
			    return getWorkItemCommon().findCachedCombinedWorkflowInfos(getProjectArea()).getResolutionIconName(resolution);
		}
		
		private String getName(Identifier<IResolution> resolution) {
			if (getWorkflowInfo() != null)
				return getWorkflowInfo().getResolutionName(resolution);
			else
			    return getWorkItemCommon().findCachedCombinedWorkflowInfos(getProjectArea()).getResolutionName(resolution);
		}
	}

	/**
	 * Label provider for State attributes.
	 */
	static class StateLabelProvider extends ServerLabelProvider {
		
		public String getText(Object element) {
			Identifier<IState> state = getState(element);
			if (state != null)
				return getName(state);
			return super.getText(element);
		}

		public URL getImageUrl(Object element) {
			Identifier<IState> state = getState(element);
			if (state != null) {
				URL iconUrl = getIconURL(state);
				return getRemoteURL(iconUrl);
			}
			return super.getImageUrl(element);
		}

		/**
		 * Get the workflow state for the element.
		 * The element can be the id string, id or the numeric state id.
		 */
		private Identifier<IState> getState(Object element) {
			// Same order as in getResolution: an Identifier is cast, and a non-empty String or an
			// Integer becomes an identifier of its text.
			if (element instanceof Identifier<?>)
				return (Identifier<IState>)element;
			if (element instanceof String && element.toString().length() > 0)
				return Identifier.create(IState.class, element.toString());
			if (element instanceof Integer) {
				int state = (Integer)element;
				return Identifier.create(IState.class, Integer.toString(state));
			}
			// No empty-string case here, unlike resolutions, so an empty string or any other value
			// gets the base text.
			return null;
		}

		private URL getIconURL(Identifier<IState> state) {
			if (getWorkflowInfo() != null)
				return getWorkflowInfo().getStateIconName(state);
			else
			    return getWorkItemCommon().findCachedCombinedWorkflowInfos(getProjectArea()).getStateIconName(state);
		}
		
		private String getName(Identifier<IState> state) {
			// Workflow info from init or setWorkflowInfo wins; otherwise the project area's cached
			// combined workflow info is asked.
			if (getWorkflowInfo() != null)
				return getWorkflowInfo().getStateName(state);
			else
				return getWorkItemCommon().findCachedCombinedWorkflowInfos(getProjectArea()).getStateName(state);
		}
	}

	/**
	 * Label provider for Type attributes.
	 */
	static class TypeLabelProvider extends ServerLabelProvider {
		
		public String getText(Object element) {
			// Recognised types show their display name and icon; unresolvable identifiers fall to
			// the base text of the original element.
			IWorkItemType type = getWorkItemType(element);
			if (type != null)
				return type.getDisplayName();
			return super.getText(element);
		}
		
		public URL getImageUrl(Object element) {
			IWorkItemType type = getWorkItemType(element);
			if (type != null)
				return getRemoteURL(type.getIconURL());
			return super.getImageUrl(element);
		}

        private IWorkItemType getWorkItemType(Object element) {
			// String identifiers are looked up in the cache first and then fetched from the
			// repository. A failed fetch is logged and leaves the element null, so null is
			// returned.
			if (element instanceof String) {
				String identifier = (String)element;
				element = getWorkItemCommon().findCachedWorkItemType(getProjectArea(), identifier);
				if (element == null) {
					try {
						element = getWorkItemCommon().findWorkItemType(getProjectArea(), identifier, null);
					} catch (TeamRepositoryException e) {
						log("Could not resolve work item type: " + identifier, e);
					}
				}
			}
			if (element instanceof IWorkItemType)
				return (IWorkItemType)element;
			return null;
		}
	}

	/**
	 * Label provider for Category attributes.
	 */
	static class CategoryLabelProvider extends ServerLabelProvider {

		/**
		 * Each depth level adds three spaces before the name, e.g. a category at depth 2 named
		 * "UI" renders as six spaces followed by "UI".
		 */
		private static final String HIERARCHICAL_NAME_DELIMITER = "   ";
		
		public String getText(Object element) {
		    element = getElement(element);
		    if(element instanceof ICategory) {
		        ICategory category = (ICategory) element;
		        StringBuffer name = new StringBuffer();
		        int n = category.getDepth();
		        for (int i = 0; i < n; i++) {
		            name.append(HIERARCHICAL_NAME_DELIMITER);
		        }
		        name.append(category.getName());
		        return name.toString();
		    }
		    return super.getText(element);
		}
	}
	
	static class WorkItemLabelProvider extends ServerLabelProvider {
		
		public String getText(Object element) {
            element = getElement(element);
            if(element instanceof IWorkItem) {
                // Resolved work items are formatted by WorkItemTextUtilities; anything else gets
                // the base text.
                return WorkItemTextUtilities.getWorkItemText((IWorkItem) element);
            }
            return super.getText(element);
		}
	}
	
	static class SecurityContextLabelProvider extends ServerLabelProvider {
		public String getText(Object element) {
			// Context ids arrive as UUIDs that getElement resolves. The public context shows its
			// literal, and process areas and access groups show their names.
			element = getElement(element);
			if (IContext.PUBLIC.equals(element))
				return Literals.getPublicContextLiteral(null);
			if (element instanceof IProcessArea)
				return ((IProcessArea) element).getName();
			if (element instanceof IAccessGroup)
				return ((IAccessGroup) element).getName();
			return super.getText(element);
		}
	}

	/**
	 * Label provider for Iteration attributes.
	 */
	static class IterationLabelProvider extends ServerLabelProvider {

		public IterationLabelProvider() {
			super();
		}

		public String getText(Object element) {
			element = getElement(element);
			// getLabel returns null for values it does not recognise, so the base text takes over;
			// a null value gives the localized unassigned target.
			String text = getLabel(element);
			if (text != null)
				return text;
			return super.getText(element);
		}
		
		private String getLabel(Object value){
			if (value == null)
				return com.ibm.team.workitem.common.model.Messages.UnassignedValues.
				getTarget(getLocalizationContext());
			else if (value instanceof IIteration)
				return getIterationName((IIteration) value);
			return null;		
		}
		
		private String getIterationName(IIteration iteration) {
			// A null or empty name falls back to the iteration id.
			return iteration.getName() != null && !"".equals(iteration.getName()) ? //$NON-NLS-1$
					iteration.getName() : iteration.getId();
		}
	}

	/**
	 * Label provider for HTML types.
	 */
	static class HTMLLabelProvider extends ServerLabelProvider {

		public HTMLLabelProvider() {
			super();
		}

		public String getText(Object element) {
			// The base text is parsed as XML text, and only its plain text is returned as the
			// label.
			XMLString xmlString = XMLString.createFromXMLText(super.getText(element));
			return xmlString.getPlainText();
		}
		
	}
	
	/**
	 * Label provider for tags attributes.
	 */
	static class TagsLabelProvider extends ServerLabelProvider {
		public String getText(Object element) {
			// Collections are joined into one comma-separated value without resolving their items.
			if (element instanceof Collection<?>)
				return SeparatedStringList.toCommaSeparatedValue((Collection<?>)element);
			// A null value is shown as unassigned; any other non-collection value via toString.
			if (element == null)
				return Literals.getUnassignedLiteral(null);
			return element.toString();
		}
		
	}
	
	/**
	 * Label provider for Enumeration attributes.
	 */
	static class EnumerationLabelProvider extends ServerLabelProvider {
		
		/**
		 * Time of the last getEnumeration call in epoch milliseconds. It starts at 0, so the first
		 * call always resolves.
		 */
		private long fLastAccessed;
		private IEnumeration<?> fCachedEnumeration;
		
		public String getText(Object element) {
			// A literal identifier shows the literal's name, or its raw string identifier when no
			// literal is found. Other values pass the original element to super, which resolves it
			// again.
			Object value = getElement(element);
			if (value instanceof Identifier) {
				@SuppressWarnings("unchecked")
				Identifier<ILiteral> identifier = (Identifier<ILiteral>)value;
				ILiteral literal = getLiteral(identifier);
				if (literal != null)
					return literal.getName();
				return identifier.getStringIdentifier();
			}
			return super.getText(element);
		}
		
		/**
		 * Values without a matching literal fall to the base image, which is null.
		 */
		public URL getImageUrl(Object element) {
			Object value = getElement(element);
			if (value instanceof Identifier) {
				@SuppressWarnings("unchecked")
				Identifier<ILiteral> identifier = (Identifier<ILiteral>)value;
				ILiteral literal = getLiteral(identifier);
				if (literal != null)
					return getRemoteURL(literal.getIconURL());
			}
			return super.getImageUrl(element);
		}
		
		private ILiteral getLiteral(Identifier<ILiteral> identifier) {
			IEnumeration<?> enumeration = getEnumeration();
			if (enumeration != null)
				return enumeration.findEnumerationLiteral(identifier);
			return null;			
		}

		private IEnumeration<?> getEnumeration() {
			// The timestamp is refreshed on every call, so the one-second window runs from the
			// previous call and not from the last resolve. For example, calls at 5000, 5800 and
			// 6600 ms resolve only at 5000.
			if (System.currentTimeMillis() - fLastAccessed > 1000L)
				fCachedEnumeration = resolveEnumeration();
			fLastAccessed = System.currentTimeMillis();
			return fCachedEnumeration;
		}
		
		private IEnumeration<?> resolveEnumeration() {
			try {
				IAttribute attribute = getAttribute();
				// The cached enumeration is used only if it has literals; a missing or empty one
				// triggers a repository resolve. Errors are logged and give null, so getText shows
				// the identifier string.
				IEnumeration<?>enumeration = getWorkItemCommon().findCachedEnumeration(attribute);
				if (enumeration == null || enumeration.getEnumerationLiterals() == null || enumeration.getEnumerationLiterals().isEmpty())
					enumeration = getWorkItemCommon().resolveEnumeration(attribute, null);
				return enumeration;
			} catch (TeamRepositoryException e) {
				log("Error resolving enumeration", e);
			}
			return null;
		}
	}
	
	/**
	 * Label provider for attributes that contain a list of values. 
	 */
	static abstract class ListLabelProvider extends ServerLabelProvider {
		
		/**
		 * Sorting happens on a copy, and only when a comparator is supplied. A separator follows
		 * an item only if another item comes next and this label is non-empty, e.g. labels "A", ""
		 * and "B" give "A, B". Non-collection values go straight to getItemText.
		 */
		public String getText(Object element) {
			Object value = element;
			StringBuilder builder = new StringBuilder();
			if (value instanceof Collection) {
				Collection<?> collection = (Collection<?>)value;
				Comparator comparator = getItemComparator();
				if (comparator != null) {
					collection = new ArrayList<Object>(collection);
					Collections.sort((ArrayList<Object>)collection, comparator);
				}
				Iterator<?>it = collection.iterator();
				while (it.hasNext()) {
					Object o = it.next();
					String itemLabel = getItemText(o);
					builder.append(itemLabel);
					if (it.hasNext() && itemLabel.length() > 0)
						builder.append(", ");
				}
				return builder.toString();
			}
			return getItemText(value);
		}
		/**
		 * Called for each item; the result must not be null, since its length is read.
		 */
		abstract protected String getItemText(Object item);
		
		/**
		 * Null keeps the collection's own iteration order.
		 */
		protected Comparator getItemComparator() {
			return null;
		}
	}

	/**
	 * Label provider for Enumeration List attribute using the simple enumeration label provider.
	 */
	static class EnumerationListLabelProvider extends ListLabelProvider {
		
		/**
		 * A separate instance, so it needs its own init, which the init override below performs.
		 */
		private EnumerationLabelProvider fEnumerationLabelProvider;
		
		public EnumerationListLabelProvider() {
			super();
			fEnumerationLabelProvider = new EnumerationLabelProvider();
		}
		
		/**
		 * Each item goes through the full enumeration getText, so handles are resolved and unknown
		 * literals show their identifier.
		 */
		protected String getItemText(Object item) {
			return fEnumerationLabelProvider.getText(item);
		}

		protected void init(IAttribute attribute, IWorkflowInfo info, LocalizationContext localizationContext, IWorkItemCommon workItemCommon) {
			super.init(attribute, info, localizationContext, workItemCommon);
			fEnumerationLabelProvider.init(attribute, info, localizationContext, workItemCommon);
		}
		
		/**
		 * A collection gets the base image, which is null; a single value gets its literal's icon
		 * from the delegate.
		 */
		public URL getImageUrl(Object element) {
			if (element instanceof Collection<?>)
				return super.getImageUrl(element);
			return fEnumerationLabelProvider.getImageUrl(element);
		}
	}

	/**
	 * Label provider for String List attribute using the simple toString label provider.
	 */
	static class StringListLabelProvider extends ListLabelProvider {
		
		public StringListLabelProvider() {
			super();
		}
		
		protected String getItemText(Object item) {
			// Null items become empty labels, so ListLabelProvider adds no separator after them.
			return item != null ? item.toString() : "";
		}
	}
}
