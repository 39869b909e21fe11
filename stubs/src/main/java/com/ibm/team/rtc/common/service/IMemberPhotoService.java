// Stand-in for the host platform's IMemberPhotoService: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.service;

public interface IMemberPhotoService {
}
