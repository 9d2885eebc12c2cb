package de.cysatro.vce.world;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** An object backed by a file or folder on the file share: its path and the hash of its content. */
@Entity
@PrimaryKeyJoinColumn(name = "id")
public abstract class FileObject extends MasterBean {

	private String path;
	private String hash;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/** Sets the hash to the SHA-256 digest of the file at the path, in hex. */
	public void doHash() throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
		}
		this.hash = HexFormat.of().formatHex(digest.digest());
	}
}
