/*
 * Hosts the local UPnP share server as one process-wide instance. create builds it once and
 * registers a LocalDevice with the Cling registry; the device carries the SharePlaylist and
 * ShareMediaController services. Those services reach the playlist and playback held here through
 * getInstance. Each service gets a LastChangeAwareServiceManager, so the fire methods can push its
 * LastChange to subscribers. unSharePlayback sends an Unshare action to the remote controller
 * found by setShareMediaDevice, so that method must run first.
 */
package com.renridor.dlnalib.dsms;

import android.content.Context;
import android.os.Build;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUtil;
import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.dsms.service.ShareMediaControllerService;
import com.renridor.dlnalib.dsms.service.SharePlaylistService;
import com.renridor.dlnalib.dsms.service.callback.Unshare;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistLastChangeParser;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.playbacklib.PlaylistImpl;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.lastchange.LastChangeAwareServiceManager;

public class ShareMediaServer {
    private static final String TAG = ShareMediaServer.class.getSimpleName();

    /**
     * The single instance; it stays null until create succeeds, so getInstance returns null before
     * then.
     */
    private static ShareMediaServer shareMediaServer;
    private final Context context;
    private final UpnpService upnpService;
    private final String wifiIpAddress;
    private final LocalDevice localDevice;
    private LocalService sharePlaylistService;
    private LocalService shareMediaControllerService;
    private final IPlaylist playlist;
    private IPlayback playback;
    private HsDevice shareMediaDevice;
    private Service shareMediaController;

    /**
     * Only the first call builds the server; later calls keep the existing instance and ignore
     * their arguments. A ValidationException while building the device leaves the instance null.
     */
    public static void create(Context context, UpnpService upnpService) throws ValidationException {
        if (shareMediaServer == null) {
            shareMediaServer = new ShareMediaServer(context, upnpService);
        }
    }

    public static ShareMediaServer getInstance() {
        return shareMediaServer;
    }

    private ShareMediaServer(Context context, UpnpService upnpService) throws ValidationException {
        this.context = context;
        this.upnpService = upnpService;
        // Must be read before buildLocalDevice, because the device's UDN is hashed from this
        // address.
        wifiIpAddress = HsUtil.getWifiIpv4Address(context);
        localDevice = buildLocalDevice();
        // Adding the device to the registry is what makes it visible to control points on the
        // network.
        upnpService.getRegistry().addDevice(localDevice);
        this.playlist = new PlaylistImpl();
        LogUtil.d(TAG, "Local ShareMediaServer added, " + localDevice.toString());
    }

    private LocalDevice buildLocalDevice() throws ValidationException {
        DeviceIdentity deviceIdentity = new DeviceIdentity(uniqueSystemIdentifier("Share Media Server"));

        UDADeviceType shareMediaServerType = new UDADeviceType("ShareMediaServer", 1);

        DeviceDetails shareMediaServerDetails = new DeviceDetails("Share Media Server",
                new ManufacturerDetails("Acme Audio"),
                new ModelDetails("Share Media Server","Share Media Server","1.0.0"));

        // The binder turns the annotated class into a service model. Installing a LastChange-aware
        // manager is what lets the fire methods below cast the manager back.
        sharePlaylistService = new AnnotationLocalServiceBinder().read(SharePlaylistService.class);
        sharePlaylistService.setManager(
                new LastChangeAwareServiceManager<SharePlaylistService>(
                    sharePlaylistService,
                    SharePlaylistService.class,
                    new SharePlaylistLastChangeParser()
                )
        );

        shareMediaControllerService = new AnnotationLocalServiceBinder().read(ShareMediaControllerService.class);
        shareMediaControllerService.setManager(
                new LastChangeAwareServiceManager<ShareMediaControllerService>(
                    shareMediaControllerService,
                    ShareMediaControllerService.class,
                    new ShareMediaControllerLastChangeParser()
                )
        );

        return new LocalDevice(
                deviceIdentity,
                shareMediaServerType,
                shareMediaServerDetails,
                new LocalService[]{sharePlaylistService,shareMediaControllerService}
        );
    }

    /**
     * Sends whatever values the playlist service has set on its LastChange since the last fire;
     * the cast relies on the manager installed in buildLocalDevice.
     */
    public void fireLastChangeOnPlaylistService() {
        ((LastChangeAwareServiceManager)sharePlaylistService.getManager()).fireLastChange();
    }
    public void fireLastChangeOnControllerService() {
        ((LastChangeAwareServiceManager)shareMediaControllerService.getManager()).fireLastChange();
    }

    // Derives a stable UDN from the Wi-Fi address and device model
    private UDN uniqueSystemIdentifier(String name) {
        StringBuilder sb = new StringBuilder();
        // The same address and model give the same UDN across restarts, while a new Wi-Fi address
        // gives a new one.
        sb.append(wifiIpAddress).append(Build.MODEL);
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = digester.digest(sb.toString().getBytes("UTF-8"));
            // The 16-byte digest, read as a negative number, keeps only its low 64 bits in
            // longValue and fills the UUID's high half. The name's hash fills the low half, so
            // differently named devices on one host get distinct UDNs.
            return new UDN(new UUID(new BigInteger(-1, bytes).longValue(), name.hashCode()));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public IPlaylist getPlaylist() {
        return playlist;
    }

    public IPlayback getPlayback() {
        return playback;
    }

    public void setPlayback(IPlayback playback) {
        this.playback = playback;
    }

    public void setShareMediaDevice(HsDevice shareMediaDevice) {
        this.shareMediaDevice = shareMediaDevice;
        // Looks up the ShareMediaController service on the chosen remote device; unSharePlayback
        // sends its action to this service.
        this.shareMediaController = shareMediaDevice.getDevice().findService(new ServiceType("schemas-upnp-org", "ShareMediaController"));
    }

    public void unSharePlayback() {
        // Local playback is cleared before the remote call, whatever the outcome of Unshare.
        playback = null;
        // Runs asynchronously on the control point; the overrides only defer to the Unshare
        // callback's own handling.
        upnpService.getControlPoint().execute(new Unshare(shareMediaController) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                super.failure(invocation, operation, defaultMsg);
            }
        });
    }
}
