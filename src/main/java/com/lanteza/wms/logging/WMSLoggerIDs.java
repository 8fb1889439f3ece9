package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Constants shared by the logging code: field names, log categories, event IDs, numeric status
 * codes and protocol labels. The scalar String and int constants are compile-time constants, so
 * Java copies their values into every class that uses them. Changing one means recompiling those
 * callers, or they keep the old value. The FD_ALL, CAT_ALL and EVT_ALL arrays are not constants.
 * They are built by method calls when the class is initialized, so if any of those calls throws,
 * the class fails to load and every constant reference fails with it.
 */
public class WMSLoggerIDs
{
	/** x-event field identifiers */
	public final static String FD_x_event = "x-event";

	/** x-category field identifiers */
	public final static String FD_x_category = "x-category";

	/** date field identifiers */
	public final static String FD_date = "date";

	/** time field identifiers */
	public final static String FD_time = "time";

	/** timezone field identifiers */
	public final static String FD_tz = "tz";

	/** x-ctx field identifiers */
	public final static String FD_x_ctx = "x-ctx";

	/** x-ctx-override field identifiers */
	public final static String FD_x_ctx_override = "x-ctx-override";

	/** x-vhost field identifiers */
	public final static String FD_x_vhost = "x-vhost";

	/** x-app field identifiers */
	public final static String FD_x_app = "x-app";

	/** x-appinst field identifiers */
	public final static String FD_x_appinst = "x-appinst";

	/** c-ip field identifiers */
	public final static String FD_c_ip = "c-ip";

	/** c-proto field identifiers */
	public final static String FD_c_proto = "c-proto";

	/** s-uri field identifiers */
	public final static String FD_s_uri = "s-uri";

	/** c-referrer field identifiers */
	public final static String FD_c_referrer = "c-referrer";

	/** c-user-agent field identifiers */
	public final static String FD_c_user_agent = "c-user-agent";

	/** c-client-id field identifiers */
	public final static String FD_c_client_id = "c-client-id";

	/** cs-bytes field identifiers */
	public final static String FD_cs_bytes = "cs-bytes";

	/** sc-bytes field identifiers */
	public final static String FD_sc_bytes = "sc-bytes";

	/** x-sname field identifiers */
	public final static String FD_x_sname = "x-sname";

	/** x-file-size field identifiers */
	public final static String FD_x_file_size = "x-file-size";

	/** x-file-length field identifiers */
	public final static String FD_x_file_length = "x-file-length";

	/** x-spos field identifiers */
	public final static String FD_x_spos = "x-spos";

	/** cs-stream-bytes field identifiers */
	public final static String FD_cs_stream_bytes = "cs-stream-bytes";

	/** sc-stream-bytes field identifiers */
	public final static String FD_sc_stream_bytes = "sc-stream-bytes";

	/** s-ip field identifiers */
	public final static String FD_s_ip = "s-ip";

	/** x-duration field identifiers */
	public final static String FD_x_duration = "x-duration";

	/** x-status field identifiers */
	public final static String FD_x_status = "x-status";

	/** cs-uri-stem field identifiers */
	public final static String FD_cs_uri_stem = "cs-uri-stem";

	/** cs-uri-query field identifiers */
	public final static String FD_cs_uri_query = "cs-uri-query";

	/** x-sname-query field identifiers */
	public final static String FD_x_sname_query = "x-sname-query";

	/** x-file-name field identifiers */
	public final static String FD_x_file_name = "x-file-name";

	/** x-file-ext field identifiers */
	public final static String FD_x_file_ext = "x-file-ext";

	/** x-suri-query field identifiers */
	public final static String FD_x_suri_query = "x-suri-query";

	/** x-suri-stem field identifiers */
	public final static String FD_x_suri_stem = "x-suri-stem";

	/** x-suri field identifiers */
	public final static String FD_x_suri = "x-suri";

	/** x-severity field identifiers */
	public final static String FD_x_severity = "x-severity";

	/** x-comment field identifiers */
	public final static String FD_x_comment = "x-comment";

	/** s-port field identifiers */
	public final static String FD_s_port = "s-port";

	/** x-stream-id field identifiers */
	public final static String FD_x_stream_id = "x-stream-id";

	/** Array of field identifiers */
	public final static String[] FD_ALL = { FileChunk.split(63 + 57, " t?-93*"), FileChunk.split(9 * 23, "7}23'129%!"),
			Base64.lastIndexOf("40&6", 12 + 100), FileChunk.split(1230 / 213, "qojm"), FileChunk.split(-13 - 54, "id"),
			Base64.lastIndexOf("}+d|q", -1 - -38), Base64.lastIndexOf("}+q`fy\u007f", 53 * 49),
			Base64.lastIndexOf("0d+;<", -52 - -28), FileChunk.split(15 * 23, "!w:,-7135"),
			FileChunk.split(19 * 49, "`)lv"), Base64.lastIndexOf("h!}|`d~", 41 * 19),
			Base64.lastIndexOf("`9`d~", 7 * 21), Base64.lastIndexOf("x1o{yespfv", 8 + 19),
			Base64.lastIndexOf("o {|uc?rspxc", -7 - -51), FileChunk.split(31 * 13, "p9vz~}wn6uy"),
			FileChunk.split(-13 - 13, "%4e+3?)>"), FileChunk.split(51 * 59, "2!n&<2\";"),
			FileChunk.split(-6 - -19, "u#|~p\u007fv"), Base64.lastIndexOf("0d,\" (c<9+7", 38 + 34),
			Base64.lastIndexOf("a7}uq{2ldldpm", 52 - 27), FileChunk.split(34 + 126, "x,qskv"),
			Base64.lastIndexOf("gv+t|{oja lvdta", 692 / 172), FileChunk.split(4 + 88, "/>s,43'\")h$><,9"),
			Base64.lastIndexOf(",-hr", 92 + 35), FileChunk.split(63 * 61, "{)asui}cdb"),
			Base64.lastIndexOf("%s,4 667", 31 * 3), FileChunk.split(54 - 1, "ve:mks6oi{r"),
			FileChunk.split(3 * 33, " 7h35!d;>)?7"), Base64.lastIndexOf("u#|~p\u007fv9dcrj`", 65 - 52),
			FileChunk.split(10 + 85, "'m'+/!h(&%,"), FileChunk.split(543 / 149, "{)cokm$osx"),
			FileChunk.split(-46 - -51, "}+t}{c&}xk}i"), FileChunk.split(1401 / 232, "~*{|xb!~zj}"),
			Base64.lastIndexOf("~*{|xb", 888 / 133), Base64.lastIndexOf("5c<5'7!=!/", 29 * 17),
			Base64.lastIndexOf("&rcnonakr", -58 - -56), Base64.lastIndexOf("lm1-10", 53 * 35) };

	/** Log category for WMSServer */
	public final static String CAT_server = "server";

	/** Log category for WMSVHost */
	public final static String CAT_vhost = "vhost";

	/** Log category for WMSApplication */
	public final static String CAT_application = "application";

	/** Log category for WMSSession */
	public final static String CAT_session = "session";

	/** Log category for WMSStream */
	public final static String CAT_stream = "stream";

	/** Log category for RTSP */
	public final static String CAT_rtsp = "rtsp";

	/** Log category for HTTP Cupertino Streaming */
	public final static String CAT_cupertino = "cupertino";

	/** Log category for HTTP SanJose Streaming */
	public final static String CAT_sanjose = "sanjose";

	/** Log category for HTTP Smooth Streaming */
	public final static String CAT_smoothstreaming = "smoothstreaming";

	/** Log category for DVR Chunk production and delivery */
	public final static String CAT_dvrchunk = "dvrchunk";

	/** Log category for WebM streaming */
	public final static String CAT_webm = "webm";

	/** Log category for Transcoder */
	public final static String CAT_transcoder = "transcoder";

	/** Log category for MPEG-DASH Streaming */
	public final static String CAT_mpegdash = "mpegdash";

	/** Array of log category IDs */
	public final static String[] CAT_ALL = { FileChunk.split(39 * 11, "~k}ft`"), Base64.lastIndexOf("rmit|", 753 / 180),
			Base64.lastIndexOf("m}~cyrsg}zx", -7 - -51), Base64.lastIndexOf("8)>=&??", -65 - -12),
			Base64.lastIndexOf("``gsvu", 15 - -36), FileChunk.split(88 + 30, "$#+)"),
			Base64.lastIndexOf("tmi\u007fihtpp", 9 * 63), FileChunk.split(12 + 72, "'898,1)/.8?2)/%"),
			Base64.lastIndexOf("grweo}ga", 16 - 13), Base64.lastIndexOf("zkm}", 59 * 55),
			FileChunk.split(59 + 31, ".)=3-</%'1"), FileChunk.split(404 / 70, "hvbomkxd") };

	/** Event ID for pending connections (before they become a connect) */
	public final static String EVT_connect_pending = "connect-pending";

	/** Event ID for connects */
	public final static String EVT_connect = "connect";

	/** Event ID for connect bursts */
	public final static String EVT_connect_burst = "connect-burst";

	/** Event ID for disconnects */
	public final static String EVT_disconnect = "disconnect";

	/** Event ID for publish */
	public final static String EVT_publish = "publish";

	/** Event ID for unpublish */
	public final static String EVT_unpublish = "unpublish";

	/** Event ID for play (a client request to start playing a stream) */
	public final static String EVT_play = "play";

	/** Event ID for pause (a client request to pause a stream) */
	public final static String EVT_pause = "pause";

	/** Event ID for a setbuffertime directive */
	public final static String EVT_setbuffertime = "setbuffertime";

	/** Event ID when a media object is created */
	public final static String EVT_create = "create";

	/** Event ID when a media object is destroyed */
	public final static String EVT_destroy = "destroy";

	/** Event ID for a setstreamtype directive */
	public final static String EVT_setstreamtype = "setstreamtype";

	/** Event ID for unpause (a client request to unpause a paused stream) */
	public final static String EVT_unpause = "unpause";

	/** Event ID for seek (a client request to seek to a new position in a stream) */
	public final static String EVT_seek = "seek";

	/** Event ID for stop (a client request to stop playing a stream) */
	public final static String EVT_stop = "stop";

	/** Event ID for record (a client request to record a stream) */
	public final static String EVT_record = "record";

	/** Event ID for recordstop (a client request to stop recording a stream) */
	public final static String EVT_recordstop = "recordstop";

	/** Event ID for server startup */
	public final static String EVT_server_start = "server-start";

	/** Event ID for server shutdown */
	public final static String EVT_server_stop = "server-stop";

	/** Event ID for virtual host startup */
	public final static String EVT_vhost_start = "vhost-start";

	/** Event ID for virtual host shutdown */
	public final static String EVT_vhost_stop = "vhost-stop";

	/** Event ID for application startup */
	public final static String EVT_app_start = "app-start";

	/** Event ID for application shutdown */
	public final static String EVT_app_stop = "app-stop";

	/** Event ID for comments */
	public final static String EVT_comment = "comment";

	/** Event ID for RTSP Announce requests */
	public final static String EVT_announce = "announce";

	/** Event ID for RTSP Describe requests */
	public final static String EVT_describe = "describe";

	/** Event ID for Transcoder audio decoder start */
	public final static String EVT_decoderaudiostart = "decoder-audio-start";

	/** Event ID for Transcoder audio decoder stop */
	public final static String EVT_decoderaudiostop = "decoder-audio-stop";

	/** Event ID for Transcoder video decoder start */
	public final static String EVT_decodervideostart = "decoder-video-start";

	/** Event ID for Transcoder video decoder stop */
	public final static String EVT_decodervideostop = "decoder-video-stop";

	/** Event ID for Transcoder audio encoder start */
	public final static String EVT_encoderaudiostart = "encoder-audio-start";

	/** Event ID for Transcoder audio encoder stop */
	public final static String EVT_encoderaudiostop = "encoder-audio-stop";

	/** Event ID for Transcoder video encoder start */
	public final static String EVT_encodervideostart = "encoder-video-start";

	/** Event ID for Transcoder video encoder stop */
	public final static String EVT_encodervideostop = "encoder-video-stop";

	/** Control ID for playlist nodes */
	public final static String CTRL_playlist_node = "CTRL-playlist-node";

	/** Array of Event IDs */
	public final static String[] EVT_ALL = { Base64.lastIndexOf("\"--* %3e9/%($ (", 86 - 21),
			FileChunk.split(13 * 23, "hcc`jse"), FileChunk.split(23 - -30, "vyyv|yo1\u007fkm35"),
			Base64.lastIndexOf("ig|s~|}qvb", 15 * 3), Base64.lastIndexOf("hlxwunv", 84 + 100),
			FileChunk.split(33 * 7, "2&9?) $='"), Base64.lastIndexOf("ujfq", 97 - 92),
			FileChunk.split(89 + 29, "&6-*?"), FileChunk.split(33 * 13, "x`\u007fqdav"),
			FileChunk.split(19 - 62, "&323"), Base64.lastIndexOf("#%=#", -49 - -33), FileChunk.split(61 + 72, "wcdg{n"),
			FileChunk.split(1324 / 227, "wcdg{nxxb~"), FileChunk.split(660 / 104, "ubz\u007foy!~znbe"),
			Base64.lastIndexOf("1&63#5e:>$<", 25 - -41), FileChunk.split(78 + 6, "\"=9$,t)/=/*"),
			Base64.lastIndexOf("tkkvr*{}e{", -45 - -47), FileChunk.split(289 / 94, "btu+t|hx\u007f"),
			Base64.lastIndexOf("cst(usgy", 108 + 54), FileChunk.split(87 - 1, "5854?5("),
			FileChunk.split(9 * 7, "l%5 6\"##5< '."), FileChunk.split(71 + 112, "tj|{oy"),
			FileChunk.split(-31 - -52, "qsdlkub"), Base64.lastIndexOf("rgwwqtbid~r|h", 53 * 61),
			Base64.lastIndexOf(">./-6*&#", 5 * 19), FileChunk.split(14 + 37, "wqfueq{\u007f"),
			FileChunk.split(11 - 57, "667:22*t;.841r35#10"), FileChunk.split(36 + 21, "}\u007fxsy{mm 7'-*k4<&:"),
			Base64.lastIndexOf("s}zu\u007fyo3iiegl)vrfz}", -12 - -35),
			FileChunk.split(1225 / 176, "bbkfnn~ xftt}>gayg"), FileChunk.split(55 + 120, "j~r}wqg;vm}st1nj~25"),
			FileChunk.split(37 * 59, "bfjeoi\u007f#neu{|9fbxh"), FileChunk.split(51 * 5, ":nbmgaw+qamod!~znbe"),
			Base64.lastIndexOf("t|p{qse5os\u007fyr3ltnr", -20 - -37) };

	// status codes
	public static final int STAT_connect_pending_wating = 100; 					// Pending connection waiting...
	/**
	 * Connect status codes reuse HTTP status numbers, as the pending value above does with the 1xx
	 * informational range. The same numbers appear again in the play, publish, stop and general
	 * groups, so a status is only meaningful together with the event it is logged with.
	 */
	public static final int STAT_connect_successful = 200; 						// Successfully connected
	/**
	 * This has the same value, 302, as STAT_connect_redirect. A log reader or a switch on the
	 * number cannot tell the two outcomes apart, and a switch with both constants as case labels
	 * will not compile because the labels are duplicates.
	 */
	public static final int STAT_connect_application_not_available = 302; 		// Application not available
	public static final int STAT_connect_unknown_protocol = 400; 				// Bad request, unrecognized protocol
	/**
	 * 401 is used for a rejection by the application, while 403 below is used for a rejection by a
	 * module. Keep the two distinct so logs show which layer refused the connection.
	 */
	public static final int STAT_connect_rejected_by_application = 401; 		// Connection request rejected by application
	public static final int STAT_connect_rejected_by_module = 403; 				// Connection request rejected by module
	public static final int STAT_connect_application_not_found = 404; 			// Not found, application not found
	/**
	 * 409 here means a resource limit was reached. The same number is used by STAT_publish_in_use
	 * for a stream name conflict, so read it together with the event.
	 */
	public static final int STAT_connect_resource_limit = 409; 					// Resource Limit reached
	/**
	 * 413 is used for the license limit rather than a payload size. It must stay different from
	 * the resource limit value of 409 so the two causes can be told apart.
	 */
	public static final int STAT_connect_license_limit = 413; 					// License limit reached
	/**
	 * This is 302 again, the same value as STAT_connect_application_not_available.
	 */
	public static final int STAT_connect_redirect = 302; 						// Redirect
	/**
	 * The 5xx values cover server-side failures: 500 for an internal error, and 502 and 503 for an
	 * upstream gateway failure or a service that is unavailable.
	 */
	public static final int STAT_connect_internal_error = 500; 					// Internal failure
	public static final int STAT_connect_bad_gateway = 502; 					// Bad Gateway
	public static final int STAT_connect_service_unavailable = 503; 			// Service Unavailable

	/**
	 * Play status codes. Success is 200, the same value as in the connect, publish, stop and
	 * general groups.
	 */
	public static final int STAT_play_successful = 200; 						// Successfully play
	/**
	 * 400 is used for invalid play parameters. Refusals that follow valid parameters use 401 or
	 * 403 instead.
	 */
	public static final int STAT_play_bad_request = 400; 						// Bad request, invalid play parameters
	public static final int STAT_play_rejected_by_application = 401; 			// Play request rejected by application
	public static final int STAT_play_rejected_by_module = 403; 				// Play request rejected by module
	/**
	 * 404 means the stream was not found, whereas STAT_connect_application_not_found uses 404 for
	 * a missing application.
	 */
	public static final int STAT_play_stream_not_found = 404; 					// Not found, stream not found
	/**
	 * 415 marks media the server cannot play. The same value is used for publish.
	 */
	public static final int STAT_play_unsupported_media_type = 415; 			// Unsupported Media Type
	public static final int STAT_play_internal_error = 500; 					// Internal failure

	/**
	 * Publish status codes. Only the in-use conflict, 409, has no counterpart in the play group.
	 */
	public static final int STAT_publish_successful = 200; 						// Successfully published
	public static final int STAT_publish_bad_request = 400; 					// Bad request, invalid publish parameters
	public static final int STAT_publish_rejected_by_application = 401; 		// Publish request rejected by application
	/**
	 * 409 is used when another publisher already holds the stream name.
	 */
	public static final int STAT_publish_in_use = 409; 							// Conflict, stream already in use
	public static final int STAT_publish_unsupported_media_type = 415; 			// Unsupported Media Type
	public static final int STAT_publish_internal_error = 500; 					// Internal failure

	/**
	 * Stop status codes. A normal stop logs 200.
	 */
	public static final int STAT_stop_successful = 200; 						// Successfully stopped
	/**
	 * 408 is HTTP's request timeout number. Here it records a stop caused by the client
	 * disconnecting rather than by a stop request.
	 */
	public static final int STAT_stop_client_disconnect = 408; 					// Client disconnect

	/**
	 * General codes for events that have no group of their own, limited to 200 for success and 500
	 * for failure.
	 */
	public static final int STAT_general_successful = 200; 						// Success
	public static final int STAT_general_internal_error = 500; 					// Internal failure

	/** x-proto for RTMP connections */
	public final static String PROTO_RTMP = "rtmp";

	/** x-proto for RTMPS connections */
	public final static String PROTO_RTMPS = "rtmps";

	/** x-proto for HTTP tunneling RTMPT connections */
	public final static String PROTO_RTMPT = "rtmpt (HTTP-1.1)";

	/** x-proto for HTTPS tunneling RTMPTS connections */
	public final static String PROTO_RTMPTS = "rtmpts (HTTP-1.1)";

	/** x-proto for encrypted RTMPE connections */
	public final static String PROTO_RTMPE = "rtmpe";

	/** x-proto for HTTP tunneling encrypted RTMPTE connections */
	public final static String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";

	/** x-proto for RTSP connections */
	public final static String PROTO_RTSP = "rtsp";

	/** x-proto for HTTP streaming requests */
	public final static String PROTO_HTTPSTREAMER = "http (streamer)";

	/** x-proto for HTTP Cupertino streaming requests */
	public final static String PROTO_HTTPCUPERTINO = "http (cupertino)";

	/** x-proto for HTTP Smooth streaming requests */
	public final static String PROTO_HTTPSMOOTH = "http (smooth)";

	/** x-proto for HTTP SanJose streaming requests */
	public final static String PROTO_HTTPSANJOSE = "http (sanjose)";

	/** x-proto for HTTP DVR Chunk requests */
	public final static String PROTO_HTTPDVRCHUNK = "http (dvr)";

	/** x-proto for HTTP MPEGDASH requests */
	public final static String PROTO_HTTPMPEGDASH = "http (mpegdash)";

	/** x-proto for HTTPS streaming requests */
	public final static String PROTO_HTTPSSTREAMER = "https (streamer)";

	/** x-proto for HTTPS Cupertino streaming requests */
	public final static String PROTO_HTTPSCUPERTINO = "https (cupertino)";

	/** x-proto for HTTPS Smooth streaming requests */
	public final static String PROTO_HTTPSSMOOTH = "https (smooth)";

	/** x-proto for HTTPS SanJose streaming requests */
	public final static String PROTO_HTTPSSANJOSE = "https (sanjose)";

	/** x-proto for HTTPS DVR Chunk requests */
	public final static String PROTO_HTTPSDVRCHUNK = "https (dvr)";
}
