// Stand-in for WebRTC (io.getstream:stream-webrtc-android) for the JVM tests, whose native library
// cannot load on a JVM; binary-compatible with the members the app calls. Not part of the app.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps its m-lines (transceivers) and signalling state, writes offers and answers that list them
 * with the msid of each track it sends, and gathers one host candidate on 127.0.0.1 at a port of
 * its own. That port names this peer connection on the in-process "network": once both
 * descriptions are set and a remote candidate names a live peer connection, ICE goes CHECKING
 * then CONNECTED, and DISCONNECTED when that peer connection is disposed.
 */
public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onRemoveTrack(RtpReceiver receiver) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m= section as read from a description. */
    private static final class MLine {
        String kind;
        String mid;
        String direction = "sendrecv";
        String trackId;

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static final AtomicInteger nextPort = new AtomicInteger(50000);
    /** Port of each live peer connection's host candidate -> that peer connection. */
    private static final Map<Integer, PeerConnection> network = new ConcurrentHashMap<>();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final int port = nextPort.incrementAndGet();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    /** The m-lines of the remote offer that is being answered. */
    private List<MLine> remoteOffer;
    private int sdpVersion;
    private boolean candidateGathered;
    private volatile PeerConnection remotePeer;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        network.put(port, this);
    }

    /**
     * WebRTC fires onRenegotiationNeeded after a track is added or removed, but this stub never
     * calls it here or in removeTrack, so the test code has to start each offer itself.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return call(() -> {
            RtpTransceiver transceiver = null;
            for (RtpTransceiver t : transceivers) {
                if (t.kind.equals(track.kind) && t.sender.track == null) {
                    transceiver = t;
                    break;
                }
            }
            if (transceiver == null) {
                transceiver = new RtpTransceiver(track.kind, null);
                transceivers.add(transceiver);
            }
            transceiver.sender.track = track;
            transceiver.sender.streamId = streamIds.isEmpty() ? "-" : streamIds.get(0);
            return transceiver.sender;
        });
    }

    public boolean removeTrack(RtpSender sender) {
        return call(() -> {
            boolean hadTrack = sender.track != null;
            sender.track = null;
            return hadTrack;
        });
    }

    /**
     * The constraints are ignored in this stub, and in createAnswer as well, while WebRTC reads
     * options such as OfferToReceiveAudio from them; the offer lists only the transceivers that
     * already exist.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed.");
                return;
            }
            int nextMid = 0;
            for (RtpTransceiver t : transceivers) {
                if (t.mid != null) nextMid = Math.max(nextMid, Integer.parseInt(t.mid) + 1);
            }
            for (RtpTransceiver t : transceivers) {
                if (t.mid == null) t.mid = String.valueOf(nextMid++);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp(transceivers, null)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
                return;
            }
            List<RtpTransceiver> lines = new ArrayList<>();
            for (MLine line : remoteOffer) lines.add(transceiver(line.mid));
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp(lines, remoteOffer)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next = null;
            if (sdp.type == SessionDescription.Type.OFFER
                    && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                next = SignalingState.HAVE_LOCAL_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                next = SignalingState.STABLE;
            }
            if (closed || next == null) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            if (next == SignalingState.STABLE) remoteOffer = null;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            // Gathering starts after the description is set, so the candidate follows the SDP.
            post(this::gatherCandidate);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean isOffer = sdp.type == SessionDescription.Type.OFFER;
            SignalingState next = null;
            if (isOffer && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
                next = SignalingState.HAVE_REMOTE_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                next = SignalingState.STABLE;
            }
            List<MLine> lines = parseSdp(sdp.description);
            if (!isOffer) {
                for (MLine line : lines) {
                    if (transceiver(line.mid) == null) next = null;
                }
            }
            if (closed || next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            for (MLine line : lines) {
                if (transceiver(line.mid) != null) continue;
                // As in unified plan: an m-line new to this side takes a track added with addTrack
                // that has no m-line yet, else gets a receive-only transceiver of its own.
                RtpTransceiver free = null;
                for (RtpTransceiver t : transceivers) {
                    if (t.mid == null && t.kind.equals(line.kind)) {
                        free = t;
                        break;
                    }
                }
                if (free == null) {
                    transceivers.add(new RtpTransceiver(line.kind, line.mid));
                } else {
                    free.mid = line.mid;
                }
            }
            remoteDescription = sdp;
            remoteOffer = isOffer ? lines : null;
            changeSignalingState(next);
            for (MLine line : lines) {
                RtpTransceiver t = transceiver(line.mid);
                if (line.sends() && !t.receiving) {
                    t.receiving = true;
                    if (t.receiver.track == null) {
                        t.receiver.track = t.kind.equals(MediaStreamTrack.AUDIO) ? new AudioTrack(line.trackId) : new VideoTrack(line.trackId);
                    }
                    observer.onTrack(t);
                } else if (!line.sends() && t.receiving) {
                    t.receiving = false;
                    observer.onRemoveTrack(t.receiver);
                }
            }
            sdpObserver.onSetSuccess();
            checkConnection();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return call(() -> {
            if (closed || remoteDescription == null) return false;
            String[] fields = candidate.sdp.split(" ");
            if (fields.length < 8 || !fields[0].startsWith("candidate:")) return false;
            PeerConnection peer;
            try {
                peer = network.get(Integer.parseInt(fields[5]));
            } catch (NumberFormatException e) {
                return false;
            }
            if (peer != null) remotePeer = peer;
            checkConnection();
            return true;
        });
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public void dispose() {
        call(() -> {
            closed = true;
            network.remove(port);
            for (PeerConnection other : network.values()) {
                if (other.remotePeer != this) continue;
                try {
                    other.post(other::peerGone);
                } catch (RejectedExecutionException e) {
                    // The other side's factory is gone as well.
                }
            }
            return null;
        });
    }

    /**
     * WebRTC reports onIceGatheringChange as gathering starts and completes, and gathers through
     * the configured ICE servers; nothing in this stub calls onIceGatheringChange, and it emits
     * only one host candidate, once, for the first m-line.
     */
    private void gatherCandidate() {
        if (closed || candidateGathered) return;
        List<MLine> lines = parseSdp(localDescription.description);
        if (lines.isEmpty()) return;
        candidateGathered = true;
        observer.onIceCandidate(new IceCandidate(lines.get(0).mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        checkConnection();
    }

    private void checkConnection() {
        PeerConnection peer = remotePeer;
        if (closed || iceState == IceConnectionState.CONNECTED || localDescription == null || remoteDescription == null
                || !candidateGathered || peer == null || peer.closed) {
            return;
        }
        // WebRTC reaches these states only after real connectivity checks and can later report
        // COMPLETED; here CHECKING and CONNECTED are reported back to back in the same task, and
        // COMPLETED never occurs.
        changeIceState(IceConnectionState.CHECKING);
        changeIceState(IceConnectionState.CONNECTED);
    }

    private void peerGone() {
        if (!closed && iceState == IceConnectionState.CONNECTED) changeIceState(IceConnectionState.DISCONNECTED);
    }

    private void changeSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void changeIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    private RtpTransceiver transceiver(String mid) {
        for (RtpTransceiver t : transceivers) {
            if (mid != null && mid.equals(t.mid)) return t;
        }
        return null;
    }

    /** An offer (answerTo null) or the answer to the given offer's m-lines, one line per transceiver. */
    private String writeSdp(List<RtpTransceiver> lines, List<MLine> answerTo) {
        // Unlike WebRTC's descriptions, the text has no ice-ufrag, ice-pwd, fingerprint or rtpmap
        // lines, only kind, one payload type, mid, direction and msid, which is all parseSdp reads
        // back.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(port).append(' ').append(++sdpVersion)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < lines.size(); i++) {
            RtpTransceiver t = lines.get(i);
            boolean send = t.sender.track != null && (answerTo == null || answerTo.get(i).receives());
            boolean receive = answerTo == null || answerTo.get(i).sends();
            String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
            sdp.append("m=").append(t.kind).append(" 9 UDP/TLS/RTP/SAVPF ")
                    .append(t.kind.equals(MediaStreamTrack.AUDIO) ? "111" : "96").append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(t.mid).append("\r\n")
                    .append("a=").append(direction).append("\r\n");
            if (send) sdp.append("a=msid:").append(t.sender.streamId).append(' ').append(t.sender.track.id).append("\r\n");
        }
        return sdp.toString();
    }

    private static List<MLine> parseSdp(String sdp) {
        List<MLine> lines = new ArrayList<>();
        MLine current = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                current = new MLine();
                current.kind = line.substring(2, line.indexOf(' '));
                lines.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring("a=mid:".length());
            } else if (line.startsWith("a=msid:")) {
                current.trackId = line.substring(line.indexOf(' ') + 1);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            }
        }
        return lines;
    }

    /** Runs on the signaling thread; a failure is printed, as nothing else would report it. */
    private void post(Runnable operation) {
        factory.signalingExecutor.execute(() -> {
            try {
                operation.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** Runs on the signaling thread and waits for the result, as the native proxy does. */
    private <T> T call(Callable<T> operation) {
        try {
            if (Thread.currentThread() == factory.signalingThread) return operation.call();
            return factory.signalingExecutor.submit(operation).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
