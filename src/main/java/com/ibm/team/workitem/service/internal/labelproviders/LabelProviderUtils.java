/*
 * Maps icon URLs onto the requesting server for the label providers. The first getRemoteURL
 * converts a single icon URL. The second also converts an overlay icon to a path and appends it,
 * the overlay's position parameter and a dim flag as a query on the icon's path. Both return null
 * for a null icon URL, and they log and return null when a conversion throws, so callers only ever
 * see a URL or null.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.internal.model.IImageContentService;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class LabelProviderUtils {

    // Icon path, overlay parameter name, overlay icon path, dim flag
    private static final String URL_PATTERN = "%s?%s=%s&dim=%s"; //$NON-NLS-1$
    
    public static URL getRemoteURL(URL resourceURL, String serverURI) {
        try {
            // A null icon is a normal case, such as a type or literal without an icon, and is
            // passed through as null rather than treated as an error.
            if (resourceURL == null) {
                return null;
            }

            URI uri = resourceURL.toURI();
            return ResourceLocation.getRemoteResourceURL(uri, serverURI);
        } catch (MalformedURLException e) {
            WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
            return null;
        } catch (URISyntaxException e) {
            WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
            return null;
        }
    }
    
    public static URL getRemoteURL(URL resourceURL, IImageContentService.OverlayPosition position, URL overlayIconURL, boolean grayedOut, String serverURI) {
        try {
            if (resourceURL == null) {
                return null;
            }

            URI uri = resourceURL.toURI();
            resourceURL = ResourceLocation.getRemoteResourceURL(uri, serverURI);

            // The overlay is reduced to a path, not a full URL, because it travels as a query
            // value on the icon's own host. The overlay URL and the position are used without null
            // checks, so both must be non-null.
            uri = overlayIconURL.toURI();
            String overlayPath = ResourceLocation.getRemoteResourceURLPath(uri, serverURI);

            // For example, icon path /a/t.gif, parameter name ovr, overlay path /a/o.gif and
            // grayedOut true give /a/t.gif?ovr=/a/o.gif&dim=true.
            String file = String.format(URL_PATTERN, resourceURL.getPath(),
                    position.getUrlParameterName(), overlayPath, Boolean.toString(grayedOut));

            // Protocol, host and port come from the converted icon URL, while the built string
            // replaces its path and any query it carried.
            URL combinedURL =  new URL(resourceURL.getProtocol(), resourceURL.getHost(), resourceURL.getPort(), file);
            return combinedURL;
        } catch (MalformedURLException e) {
            WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
            return null;
        } catch (TeamRepositoryException e) {
            WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
            return null;
        } catch (URISyntaxException e) {
            WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
            return null;
        }
    }
}
