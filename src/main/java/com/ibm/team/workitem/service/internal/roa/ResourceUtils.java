/*
 * Static helpers shared by the resource layer. They map exceptions to HTTP statuses and build
 * localized error messages. They parse booleans, UUIDs and item handles from request strings, and
 * they run the conditional-request checks on timestamps and entity tags. Path checks go through
 * the ResourceHandlerRegistry singleton, so they reflect the handlers registered at the time of
 * the call.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Path;

public class ResourceUtils {
	
	/**
	 * Checks run in order; any unlisted type, and null, maps to 500.
	 */
	public static int getHttpStatus(Exception ex) {
		if (ex instanceof ItemNotFoundException || ex instanceof ContentNotFound) {
			return HttpServletResponse.SC_NOT_FOUND;
		}
		if (ex instanceof UnsupportedMediaTypeException) {
			return HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
		}
		if (ex instanceof BadRequestException) {
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		if (ex instanceof TeamOperationCanceledException) {
			return HttpServletResponse.SC_FORBIDDEN;
		}
		if (ex instanceof PermissionDeniedException) {
			return HttpServletResponse.SC_FORBIDDEN;
		}
		if (ex instanceof LicenseNotGrantedException) {
			return HttpServletResponse.SC_FORBIDDEN;
		}
		if (ex instanceof StaleDataException) {
			return HttpServletResponse.SC_CONFLICT;
		}
		if (ex instanceof UnsupportedOperationException) {
			return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
		}
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}
	
	public static String getNotFoundMessage(String item) {
		return (NLS.bind(Messages.getServerString("ResourceUtils.NOT_FOUND"),
				item));
	}
	
	public static String getBadRequestMessage(String name, String value) {
		return (NLS.bind(Messages.getServerString("ResourceUtils.ILLEGAL_ARGUMENT"),
				name, value));
	}
	
	public static Boolean getBoolean(String value) throws BadRequestException {
		// Matches true or false in any case; null or any other text raises BadRequestException.
		if (Boolean.TRUE.toString().equalsIgnoreCase(value))
			return Boolean.TRUE;
		else if (Boolean.FALSE.toString().equalsIgnoreCase(value))
			return Boolean.FALSE;
		throw new BadRequestException(Messages.getClientString("ResourceUtils.ILLEGAL_BOOLEAN"), null);
	}

	/**
	 * Returns {@code id} or {@code id},{@code stateId} if the handle has a state id.
	 * 
	 * @param handle The handle to get string id and possible state id from.
	 * @param includeState Whether to include the state id.
	 * @return {@code id} or {@code id},{@code stateId}
	 */
	public static String getHandleString(IItemHandle handle, boolean includeState) {
		// When includeState is false the state id is left out even if present.
		if (handle.getStateId() != null && includeState)
			return String.format("%s,%s", handle.getItemId().getUuidValue(), handle.getStateId().getUuidValue());
		return handle.getItemId().getUuidValue();
	}

	public static IItemHandle getHandle(
			IItemType type, String id) throws BadRequestException {
		if (id == null || id.length() == 0)
			throw new BadRequestException(Messages.getClientString("ResourceUtils.EMPTY_VALUE"));
		// Examples: "a" gives item a with no state, "a,b" gives item a and state b, and "a,b,c" is
		// rejected; a trailing comma adds no part because split drops trailing empty strings.
		String[] values = id.split(",");
		if (values.length > 2)
			throw new BadRequestException(Messages.getClientString("ResourceUtils.ILLEGAL_HANDLE"));
		try {
			UUID itemId = UUID.valueOf(values[0]);
			UUID stateId = (values.length == 2) ? UUID.valueOf(values[1]) : null;
			return type.createItemHandle(itemId, stateId);
		} catch (IllegalArgumentException ex) {
			throw new BadRequestException(NLS.bind(Messages.getClientString("ResourceUtils.ILLEGAL_UUID"),
					id), ex);
		}
	}
	
	public static UUID getUUID(String id) throws BadRequestException {
		try {
			return UUID.valueOf(id);
		} catch (IllegalArgumentException ex) {
			throw new BadRequestException(NLS.bind(Messages.getClientString("ResourceUtils.ILLEGAL_UUID"),
					id), ex);
		}
	}

	public static boolean isResourcePath(String path) {
		// Strings without a slash, such as a bare id, are never treated as paths, and the registry
		// is not consulted.
		if (path != null && path.indexOf('/') != -1)
			return ResourceHandlerRegistry.getInstance().isResourcePath(new Path(path));
		return false;
	}

	public static String getIdFromPath(String path) {
		// For example wi/42 gives 42 when a handler covers it; anything else is returned
		// unchanged.
		if (isResourcePath(path))
			return new Path(path).lastSegment();
		return path;
	}

	public static boolean isModifiedSince(Timestamp lastModified, Timestamp ifModifiedSince) {
	    boolean result = true;
	    // If either timestamp is missing, the resource counts as modified.
	    if(lastModified != null && ifModifiedSince != null) {
		    // Both times are cut to whole seconds because HTTP date headers carry only seconds:
		    // 12:00:00.700 against 12:00:00.000 compares equal, so the result is false.
		    long modifiedTime = (lastModified.getTime() / 1000) * 1000;
		    long sinceTime = (ifModifiedSince.getTime() / 1000) * 1000;
		    if(modifiedTime > sinceTime) {
		        result = true;
		    } else {
		        result = false;
		    }
	    }
	    return result;
	}

	public static String join(Collection<String> values, String delimiter) {
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iterator = values.iterator();
		while (iterator.hasNext()) {
			buffer.append(iterator.next());
			// The delimiter goes only between values; an empty collection gives an empty string.
			buffer.append(iterator.hasNext() ? delimiter : "");
		}
		return buffer.toString();
	}
	
	public static Timestamp getServerStartTime() {
		return new Timestamp(RepoServiceBundleActivator.getStartTime());
	}
	
	public static int maxAgeDefault() {
		// Always zero.
		return 0;
	}
	
	public static boolean eTagsMatch(String etag1, String etag2) {
		etag1 = stripQuotes(etag1);
		etag2 = stripQuotes(etag2);
		// A * in the second tag matches anything; a * in the first tag gets no such treatment.
		if ("*".equals(etag2))
			return true;
		return ServerHttpUtil.eTagsMatch(etag1, etag2);
	}

	private static String stripQuotes(String etag) {
		if (etag == null)
			return null;
		if (etag.startsWith("\"") && etag.endsWith("\"")) {
			// A bare pair of quotes yields null; tags without surrounding quotes are returned as
			// they are.
			if (etag.length() == 2)
				return null;
			etag = etag.substring(1, etag.length() - 1);
		}
		return etag;
	}
}
