/*
 * Stand-in for a network music player (a device): a UPnP MediaRenderer with AVTransport,
 * RenderingControl and ConnectionManager. It keeps the URI, metadata, transport state, position and
 * volume it is given, lets the position run while playing, stops at the end of the track's
 * duration and reports its changes in LastChange events. It plays no sound.
 */
package com.renridor.standin;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.avtransport.AVTransportErrorCode;
import org.fourthline.cling.support.avtransport.AVTransportException;
import org.fourthline.cling.support.avtransport.AbstractAVTransportService;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.lastchange.LastChangeAwareServiceManager;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.model.DeviceCapabilities;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportSettings;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl;
import org.fourthline.cling.support.renderingcontrol.lastchange.ChannelVolume;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

public class StandInRenderer {
    public static final String MODEL_NAME = "NP30";
    private static final UnsignedIntegerFourBytes INSTANCE = new UnsignedIntegerFourBytes(0);
    /**
     * The stub fetches no media, so it learns a track's length only from a duration attribute in
     * the metadata it is sent; with none, durationSeconds stays 0, no track end is scheduled and
     * the position runs on without stopping.
     */
    private static final Pattern DURATION = Pattern.compile("duration=\"([0-9:]+)");
    /**
     * Changes are sent as LastChange events at this pace, above the services' moderation of
     * 200 ms, as UPnP renderers do.
     */
    private static final long EVENT_INTERVAL_MILLIS = 300;

    private final Transport transport = new Transport();
    private final Rendering rendering = new Rendering();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final LocalDevice device;
    private LocalService<Transport> transportService;
    private LocalService<Rendering> renderingService;

    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private String uri = "";
    private String metadata = "";
    private long durationSeconds;
    private long elapsedMillis;
    private long playingSince;
    private ScheduledFuture<?> trackEnd;
    private int volume = 30;
    private boolean mute;

    public StandInRenderer(String friendlyName) throws ValidationException {
        this(friendlyName, MODEL_NAME);
    }

    @SuppressWarnings("unchecked")
    public StandInRenderer(String friendlyName, String modelName) throws ValidationException {
        transportService = new AnnotationLocalServiceBinder().read(Transport.class);
        transportService.setManager(new LastChangeAwareServiceManager<Transport>(transportService, new AVTransportLastChangeParser()) {
            @Override
            protected Transport createServiceInstance() {
                return transport;
            }
        });
        renderingService = new AnnotationLocalServiceBinder().read(Rendering.class);
        renderingService.setManager(new LastChangeAwareServiceManager<Rendering>(renderingService, new RenderingControlLastChangeParser()) {
            @Override
            protected Rendering createServiceInstance() {
                return rendering;
            }
        });
        LocalService<ConnectionManagerService> connectionService = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        connectionService.setManager(new DefaultServiceManager<>(connectionService, ConnectionManagerService.class));

        device = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(friendlyName.getBytes()))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"),
                        new ModelDetails(modelName, "Renderer stand-in", "1.0")),
                new LocalService[]{transportService, renderingService, connectionService});
        clock.scheduleWithFixedDelay(this::fireLastChange, EVENT_INTERVAL_MILLIS, EVENT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    public LocalDevice getDevice() {
        return device;
    }

    public synchronized TransportState getTransportState() {
        return state;
    }

    public synchronized String getUri() {
        return uri;
    }

    public synchronized String getMetadata() {
        return metadata;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized long getElapsedSeconds() {
        long elapsed = elapsedMillis;
        if (state == TransportState.PLAYING) {
            elapsed += System.currentTimeMillis() - playingSince;
        }
        return elapsed / 1000;
    }

    public void shutdown() {
        clock.shutdownNow();
    }

    private void setState(TransportState newState) {
        if (state == TransportState.PLAYING) {
            elapsedMillis += System.currentTimeMillis() - playingSince;
        }
        if (trackEnd != null) {
            trackEnd.cancel(false);
            trackEnd = null;
        }
        if (newState == TransportState.STOPPED) {
            elapsedMillis = 0;
        }
        if (newState == TransportState.PLAYING) {
            playingSince = System.currentTimeMillis();
            if (durationSeconds > 0) {
                trackEnd = clock.schedule(this::onTrackEnd,
                        Math.max(0, durationSeconds * 1000 - elapsedMillis), TimeUnit.MILLISECONDS);
            }
        }
        state = newState;
    }

    private synchronized void fireLastChange() {
        try {
            ((LastChangeAwareServiceManager<?>) transportService.getManager()).fireLastChange();
            ((LastChangeAwareServiceManager<?>) renderingService.getManager()).fireLastChange();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private synchronized void onTrackEnd() {
        setState(TransportState.STOPPED);
        eventState();
    }

    private void eventState() {
        transport.getLastChange().setEventedValue(INSTANCE, new AVTransportVariable.TransportState(state));
    }

    /**
     * The AVTransport service of the stand-in.
     */
    public class Transport extends AbstractAVTransportService {

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) throws AVTransportException {
            synchronized (StandInRenderer.this) {
                URI trackUri;
                try {
                    trackUri = URI.create(currentURI);
                } catch (IllegalArgumentException e) {
                    throw new AVTransportException(AVTransportErrorCode.ILLEGAL_MIME_TYPE, "Not a URI: " + currentURI);
                }
                TransportState next = state == TransportState.PLAYING ? TransportState.PLAYING : TransportState.STOPPED;
                uri = currentURI;
                metadata = currentURIMetaData == null ? "" : currentURIMetaData;
                Matcher matcher = DURATION.matcher(metadata);
                durationSeconds = matcher.find() ? ModelUtil.fromTimeString(matcher.group(1)) : 0;
                elapsedMillis = 0;
                setState(next);
                getLastChange().setEventedValue(INSTANCE,
                        new AVTransportVariable.AVTransportURI(trackUri),
                        new AVTransportVariable.CurrentTrackURI(trackUri),
                        new AVTransportVariable.CurrentTrackMetaData(metadata),
                        new AVTransportVariable.CurrentTrackDuration(ModelUtil.toTimeString(durationSeconds)),
                        new AVTransportVariable.TransportState(state));
            }
        }

        /**
         * The next URI and its metadata are dropped in this stub, so nothing is queued to follow
         * the current track, unlike the UPnP SetNextAVTransportURI action, which names the track
         * to play next.
         */
        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (StandInRenderer.this) {
                return new MediaInfo(uri, metadata);
            }
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(getTransportState());
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (StandInRenderer.this) {
                String relTime = ModelUtil.toTimeString(getElapsedSeconds());
                return new PositionInfo(1, ModelUtil.toTimeString(durationSeconds), metadata, uri, relTime, relTime,
                        Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes instanceId) {
            synchronized (StandInRenderer.this) {
                if (state != TransportState.STOPPED && state != TransportState.NO_MEDIA_PRESENT) {
                    setState(TransportState.STOPPED);
                    eventState();
                }
            }
        }

        @Override
        public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
            synchronized (StandInRenderer.this) {
                if (state == TransportState.NO_MEDIA_PRESENT) {
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
                }
                if (state != TransportState.PLAYING) {
                    setState(TransportState.PLAYING);
                    eventState();
                }
            }
        }

        @Override
        public void pause(UnsignedIntegerFourBytes instanceId) {
            synchronized (StandInRenderer.this) {
                if (state == TransportState.PLAYING) {
                    setState(TransportState.PAUSED_PLAYBACK);
                    eventState();
                }
            }
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No recording");
        }

        /**
         * The unit argument is ignored here and the target is always read as a time, whereas UPnP
         * Seek also defines other units such as a track number.
         */
        @Override
        public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
            synchronized (StandInRenderer.this) {
                long seconds;
                try {
                    seconds = ModelUtil.fromTimeString(target);
                } catch (RuntimeException e) {
                    throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
                }
                if (durationSeconds > 0 && seconds > durationSeconds) {
                    throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
                }
                TransportState current = state;
                setState(TransportState.PAUSED_PLAYBACK);
                elapsedMillis = seconds * 1000;
                setState(current);
            }
        }

        /**
         * Next and Previous are empty in this stub, so they leave the track and position
         * unchanged.
         */
        @Override
        public void next(UnsignedIntegerFourBytes instanceId) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            switch (getTransportState()) {
                case PLAYING:
                    return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
                case NO_MEDIA_PRESENT:
                    return new TransportAction[0];
                default:
                    return new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
            }
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{INSTANCE};
        }

        @Override
        public void appendCurrentState(LastChange lastChange, UnsignedIntegerFourBytes instanceId) {
            synchronized (StandInRenderer.this) {
                lastChange.setEventedValue(instanceId, new AVTransportVariable.TransportState(state));
            }
        }
    }

    /**
     * The RenderingControl service of the stand-in: a master volume of 0 to 100 and mute.
     */
    public class Rendering extends AbstractAudioRenderingControl {

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            synchronized (StandInRenderer.this) {
                return mute;
            }
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
            synchronized (StandInRenderer.this) {
                mute = desiredMute;
            }
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            return new UnsignedIntegerTwoBytes(StandInRenderer.this.getVolume());
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            synchronized (StandInRenderer.this) {
                // A volume above 100 is cut to 100 here instead of being refused.
                volume = (int) Math.min(100, desiredVolume.getValue());
                getLastChange().setEventedValue(INSTANCE,
                        new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, volume)));
            }
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{INSTANCE};
        }
    }
}
