/*
 * Stand-in for the Dropbox server, which can't be reached here: an HttpRequestor that serves the
 * upload call (POST .../2/files/upload) from a local folder, the system property
 * "dropbox.localRoot" (default: "dropbox" in the temporary folder). Each body is stored at the
 * path that the request's Dropbox-API-Arg names, and the answer is that file's metadata. Any other
 * call is answered 404. The app is pointed at it with -Ddropbox.httpRequestor=localdropbox.LocalHttpRequestor.
 */
package localdropbox;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class LocalHttpRequestor extends HttpRequestor {
	private static final JsonFactory JSON = new JsonFactory();

	public static File root() {
		return new File(System.getProperty("dropbox.localRoot",
				new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
	}

	@Override
	public Response doGet(String url, Iterable<Header> headers) {
		return answer(404, new byte[0]);
	}

	@Override
	public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
		return startPost(url, headers);
	}

	@Override
	public Uploader startPost(final String url, Iterable<Header> headers) throws IOException {
		String path = null;
		for (Header header : headers) {
			if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
				path = pathOf(header.getValue());
			}
		}
		final String target = path;
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		return new Uploader() {
			@Override
			public OutputStream getBody() {
				return body;
			}

			@Override
			public void close() {
			}

			@Override
			public void abort() {
			}

			@Override
			public Response finish() throws IOException {
				if (!url.endsWith("/2/files/upload") || target == null) {
					return answer(404, new byte[0]);
				}
				File file = new File(root(), target);
				file.getParentFile().mkdirs();
				// An existing file is always overwritten, whatever write mode the argument names,
				// unlike Dropbox, which follows that mode.
				Files.write(file.toPath(), body.toByteArray());
				return answer(200, metadata(target, file));
			}
		};
	}

	private static String pathOf(String arg) throws IOException {
		JsonParser parser = JSON.createParser(arg);
		while (parser.nextToken() != null) {
			if (parser.currentToken() == JsonToken.FIELD_NAME && parser.currentName().equals("path")) {
				parser.nextToken();
				return parser.getText();
			}
		}
		return null;
	}

	private static byte[] metadata(String path, File file) throws IOException {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		String modified = time.format(new Date(file.lastModified()));
		byte[] bytes = Files.readAllBytes(file.toPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JsonGenerator json = JSON.createGenerator(out);
		json.writeStartObject();
		json.writeStringField(".tag", "file");
		json.writeStringField("name", file.getName());
		// The id and rev are hex hashes of the lowercased path and of the bytes, not ids that
		// Dropbox issued. Repeated uploads to one path keep the same id, and equal bytes give the
		// same rev.
		json.writeStringField("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
		json.writeStringField("client_modified", modified);
		json.writeStringField("server_modified", modified);
		json.writeStringField("rev", String.format("%016x", (long) Arrays.hashCode(bytes) & 0xffffffffL));
		json.writeNumberField("size", bytes.length);
		json.writeStringField("path_lower", path.toLowerCase());
		json.writeStringField("path_display", path);
		json.writeEndObject();
		json.close();
		return out.toByteArray();
	}

	private static Response answer(int status, byte[] body) {
		Map<String, List<String>> headers = Collections.singletonMap("Content-Type",
				Collections.singletonList("application/json"));
		return new Response(status, new ByteArrayInputStream(body), headers);
	}
}
