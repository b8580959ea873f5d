/*
 * Hooks Apache FtpServer session events and turns each one into a TELEMETRY_UPDATE broadcast. Each
 * broadcast carries the client IP, a transfer state and a readable detail line. It is limited to
 * this app's package, where StatusReceiver forwards it to Flutter. Every hook returns
 * FtpletResult.DEFAULT, so reporting never changes how the server processes the command.
 */
package com.pelrozo.wififtpflashserver;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;

public final class ServerTelemetryFtplet extends DefaultFtplet {
    private final Context context;

    public ServerTelemetryFtplet(Context context) {
        super();
        this.context = context;
    }

    /**
     * Returns "file" for a null argument. Otherwise it converts backslashes to forward slashes
     * before taking the part after the last slash, so client paths with either separator are
     * handled alike.
     */
    private final String extractFileName(String request) {
        if (request == null) return "file";
        String cleanPath = request.replace('\\', '/');
        return StringsKt.substringAfterLast(cleanPath, '/', cleanPath);
    }

    /**
     * Any missing link among session, client address, InetAddress or host string yields the label
     * "Active PC" instead of null.
     */
    private final String getIp(FtpSession session) {
        InetSocketAddress address;
        if (session == null || (address = session.getClientAddress()) == null) return "Active PC";
        InetAddress inetAddress = address.getAddress();
        if (inetAddress == null) return "Active PC";
        String hostAddress = inetAddress.getHostAddress();
        return hostAddress == null ? "Active PC" : hostAddress;
    }

    private final void sendBroadcast(String ip, String state, String details) {
        Intent intent = new Intent("com.pelrozo.wififtpflashserver.TELEMETRY_UPDATE");
        // setPackage keeps the broadcast inside this app rather than delivering it to any receiver
        // registered for the action.
        intent.setPackage(context.getPackageName());
        intent.putExtra("client_ip", ip);
        intent.putExtra("transfer_state", state);
        intent.putExtra("details", details);
        context.sendBroadcast(intent);
    }

    @Override
    public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
        String upperCommand;
        String command = request != null ? request.getCommand() : null;
        
        if (command != null) {
            // Upper-casing with Locale.ROOT lets a lowercase "appe" match too. A null request or
            // command leaves upperCommand null, and nothing is reported.
            upperCommand = command.toUpperCase(Locale.ROOT);
        } else {
            upperCommand = null;
        }

        // Report appends (APPE) as incoming transfers
        if (Intrinsics.areEqual(upperCommand, "APPE")) {
            // Only APPE is reported here. DefaultFtplet's beforeCommand hands uploads and downloads
            // to their own hooks below.
            sendBroadcast(getIp(session), "Receiving...", "Appending: " + extractFileName(request != null ? request.getArgument() : null));
        }
        return super.beforeCommand(session, request);
    }

    @Override
    public FtpletResult onLogin(FtpSession session, FtpRequest request) {
        // onLogin follows every PASS, so a refused one is not reported as a login
        if (session == null || !session.isLoggedIn()) return FtpletResult.DEFAULT;
        String username = null;
        if (session != null) {
            User user = session.getUser();
            if (user != null) {
                username = user.getName();
            }
        }
        // A session without a user, or a user without a name, is reported as "User".
        if (username == null) {
            username = "User";
        }
        sendBroadcast(getIp(session), "Connected", "Logged in as: " + username);
        return FtpletResult.DEFAULT;
    }

    @Override
    public FtpletResult onDisconnect(FtpSession session) {
        // The session is ignored, so the reset is sent even when the client address is unknown.
        sendBroadcast("None", "Idle", "PC disconnected"); // Clears the client IP
        return FtpletResult.DEFAULT;
    }

    @Override
    public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) {
        // Downloads report "Sending..." then "Completed". For example, RETR docs\a.txt hands the
        // path docs/a.txt, whose last part a.txt goes in the details text.
        sendBroadcast(getIp(session), "Sending...", "Sending: " + extractFileName(request != null ? request.getArgument() : null));
        return FtpletResult.DEFAULT;
    }

    @Override
    public FtpletResult onDownloadEnd(FtpSession session, FtpRequest request) {
        sendBroadcast(getIp(session), "Completed", "Sent: " + extractFileName(request != null ? request.getArgument() : null));
        return FtpletResult.DEFAULT;
    }

    @Override
    public FtpletResult onUploadStart(FtpSession session, FtpRequest request) {
        // Uploads mirror downloads with "Receiving..." and "Saved:". Dart sees the same
        // "Completed" state for both directions and tells them apart only by the details prefix.
        sendBroadcast(getIp(session), "Receiving...", "Saving: " + extractFileName(request != null ? request.getArgument() : null));
        return FtpletResult.DEFAULT;
    }

    @Override
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
        sendBroadcast(getIp(session), "Completed", "Saved: " + extractFileName(request != null ? request.getArgument() : null));
        return FtpletResult.DEFAULT;
    }
}
