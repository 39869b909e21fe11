/*
 * REST service interface whose only member is a fully qualified key constant.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.transport.ITeamRestService;

public interface IScreenCaptureRestService extends ITeamRestService
{
    String SKIP_SCREEN_CAPTURE_INFO_DIALOG = "com.ibm.team.workitem.service.internal.rest.IScreenCaptureRestService.SkipScreenCaptureInfoDialog";
}
