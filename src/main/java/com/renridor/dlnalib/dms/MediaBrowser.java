/*
 * Browses a remote device's ContentDirectory service through a ControlPoint and reports each
 * result to one listener. Every browse request asks for the direct children of a container and is
 * answered asynchronously by an anonymous Browse callback. The callback turns the raw action
 * outputs into a BrowseResult, parses the DIDL with BrowseResultXmlHelper and ends in
 * onBrowseSuccess or onBrowseFail. Each event carries back the caller's key, container id, title
 * and fromIndex so that replies can be matched to requests.
 */
package com.renridor.dlnalib.dms;

import android.util.Log;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.dms.model.BrowseResultXmlHelper;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;

public class MediaBrowser implements IMediaBrowser {

	private final static String TAG = "MediaBrowser";
	private ControlPoint controlPoint;
	private HsDevice device;
	private Service contentDirectoryService;
	/**
	 * Only one listener is held; setListener replaces it, and with none set every event is
	 * dropped.
	 */
	private IMediaBrowserListener listener;

	public MediaBrowser(HsDevice device, ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
		this.device = device;
		// Looked up once here and null when the device offers no ContentDirectory service, which
		// makes every browse fail at once.
		this.contentDirectoryService = device.getDevice().findService(
				new ServiceType("schemas-upnp-org", "ContentDirectory"));
	}

	@Override
	public void browse(final String key, final String containerObjectID,
			final String containerTitle) {
		// The shorter overloads default fromIndex to 0 and count to MAX_RESULT.
		this.browse(key, containerObjectID, containerTitle, 0, MAX_RESULT);
	}

	@Override
	public void browse(final String key, final String containerObjectID,
			final String containerTitle, final long fromIndex) {
		this.browse(key, containerObjectID, containerTitle, fromIndex, MAX_RESULT);
	}

	@Override
	public void browse(final String key, final String containerObjectID,
			final String containerTitle, final long fromIndex, final long count) {
		// 如果目标服务不存在
		if (contentDirectoryService == null) {
			// Reported through the same failure path as a failed request, so listeners need only
			// one error handler.
			fireOnBrowseFailEvent(key, containerObjectID, containerTitle, "Service not found", fromIndex);
			return;
		}

		// 请求获取物件
		controlPoint.execute(new Browse(contentDirectoryService,
				containerObjectID, BrowseFlag.DIRECT_CHILDREN, "*", fromIndex,
				count) {
			// Logs the raw count; the super call's return value decides whether success goes on to
			// parse the result.
			@Override
			public boolean receivedRaw(ActionInvocation actionInvocation,
					BrowseResult browseResult) {
				Log.d(TAG, "onBrowseRaw: " + browseResult.getCount());
				return super.receivedRaw(actionInvocation, browseResult);
			}

			/**
			 * Parses the DIDL result with BrowseResultXmlHelper instead of the default parser.
			 */
			public void success(ActionInvocation invocation) {
				// Rebuilds the BrowseResult by hand from the action outputs so that the DIDL
				// string can be given to the project's parser.
				BrowseResult output = new BrowseResult(invocation.getOutput(
						"Result").getValue().toString(),
						(UnsignedIntegerFourBytes) invocation
								.getOutput("NumberReturned").getValue(),
						(UnsignedIntegerFourBytes) invocation
								.getOutput("TotalMatches").getValue(),
						(UnsignedIntegerFourBytes) invocation
								.getOutput("UpdateID").getValue());
				// Parses only when the server returned at least one object and a non-empty DIDL
				// string; otherwise an empty DIDLContent is reported as success.
				if (receivedRaw(invocation, output) && output.getCountLong() > 0
						&& output.getResult().length() > 0) {
					try {
						BrowseResultXmlHelper parser = new BrowseResultXmlHelper();
						received(invocation, parser.parse(output.getResult()));
						updateStatus(Status.OK);
					} catch (Exception ex) {
						// A parse error is recorded on the invocation and routed through Cling's
						// two-argument failure, which ends in the three-argument override below.
						invocation.setFailure(new ActionException(
								ErrorCode.ACTION_FAILED,
								"Can't parse DIDL XML response: " + ex, ex));
						failure(invocation, (UpnpResponse) null);
						return;
					}
				} else {
					// An empty page is still delivered as success, with zero objects.
					received(invocation, new DIDLContent());
					updateStatus(Status.NO_CONTENT);
				}
			}

			public void received(ActionInvocation actionInvocation,
					DIDLContent didl) {
				// Both parsed and empty results reach the listener through this one path.
				fireOnBrowseSuccessEvent(key, containerObjectID,
						containerTitle, didl, fromIndex, count);
			}

			// Statuses set by success are ignored.
			public void updateStatus(Status status) {
				// nothing
			}

			// Forwards Cling's default failure message and drops the UpnpResponse.
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				fireOnBrowseFailEvent(key, containerObjectID, containerTitle,
						defaultMsg, fromIndex);

			}
		});
	}

	public void setListener(IMediaBrowserListener listener) {
		this.listener = listener;
	}

	@Override
	public HsDevice getDevice() {
		return device;
	}

	private void fireOnBrowseSuccessEvent(String key,
			String containerObjectID, String containerTitle, DIDLContent didl,
			long fromIndex, long count) {
		if (null != listener) {
			// The last argument is true only when the page came back full, e.g. count 50 with 50
			// objects gives true and 30 objects gives false.
			listener.onBrowseSuccess(key, containerObjectID, containerTitle,
					didl, fromIndex, didl.getCount() == count);
		}

	}

	private void fireOnBrowseFailEvent(String key, String containerObjectID,
			String containerTitle, String defaultMsg, long fromIndex) {
		if (null != listener) {
			listener.onBrowseFail(key, containerObjectID, containerTitle,
					defaultMsg, fromIndex);
		}
	}

}
