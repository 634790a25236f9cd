package zalmeno.tsl.sqllite;

import zalmeno.tsl.AtrDbItem;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbItemFilter;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Certificate database in SQLite: a file, or a transient in-memory database when no file is
 * given. The schema is created when missing. A service row whose history_of is set is a history
 * state of the service row with that id and has no certificate of its own. The manifest row holds
 * the SHA-256 of the service rows and, when the database was signed, a signature over that digest
 * with the signer's certificate.
 */
public class SqlLiteCertDb extends CertDb
{
	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS service (id INTEGER PRIMARY KEY, history_of INTEGER, service_id TEXT, common_name TEXT, "
				+ "serial TEXT, cert BLOB, service_type TEXT NOT NULL, service_status TEXT, status_starting_time INTEGER, "
				+ "additional_info TEXT, valid_signature INTEGER NOT NULL)",
		"CREATE INDEX IF NOT EXISTS service_by_service_id ON service (service_id)",
		"CREATE INDEX IF NOT EXISTS service_by_common_name ON service (common_name)",
		"CREATE INDEX IF NOT EXISTS service_by_serial ON service (serial)",
		"CREATE INDEX IF NOT EXISTS service_by_history_of ON service (history_of)",
		"CREATE TABLE IF NOT EXISTS atr (list TEXT NOT NULL, atr TEXT NOT NULL, PRIMARY KEY (list, atr))",
		"CREATE TABLE IF NOT EXISTS manifest (id INTEGER PRIMARY KEY, digest BLOB NOT NULL, signature BLOB, "
				+ "signature_algorithm TEXT, signer_cert BLOB, update_time INTEGER NOT NULL)"
	};

	private static final String ITEM_QUERY = "SELECT id, cert, service_type, service_status, status_starting_time, additional_info, "
			+ "valid_signature FROM service WHERE ";

	private static final String WHITE_LIST = "W";
	private static final String BLACK_LIST = "B";

	/**
	 * The manifest row of a database.
	 */
	public static class Manifest
	{
		public final byte[] digest;
		public final byte[] signature;
		public final String signatureAlgorithm;
		public final X509Certificate signerCertificate;
		public final Date updateTime;

		Manifest(byte[] digest, byte[] signature, String signatureAlgorithm, X509Certificate signerCertificate, Date updateTime)
		{
			this.digest = digest;
			this.signature = signature;
			this.signatureAlgorithm = signatureAlgorithm;
			this.signerCertificate = signerCertificate;
			this.updateTime = updateTime;
		}
	}

	private final Connection connection;

	/**
	 * Opens, or creates, the database in file; a null file gives an in-memory database.
	 */
	public SqlLiteCertDb(File file, NetworkConfig networkConfig) throws IOException
	{
		super(networkConfig);
		String url = file == null ? "jdbc:sqlite::memory:" : "jdbc:sqlite:" + file.getAbsolutePath();
		Connection c = null;
		try
		{
			c = DriverManager.getConnection(url);
			try (Statement st = c.createStatement())
			{
				for (String sql : SCHEMA)
					st.executeUpdate(sql);
			}
		}
		catch (SQLException e)
		{
			Util.closeQuietly(c);
			throw new IOException("Unable to open the certificate database " + url, e);
		}
		connection = c;
	}

	@Override
	protected List<ServiceDbItem> getServiceItems(String serviceID)
	{
		return queryItems("history_of IS NULL AND service_id = ? ORDER BY id", serviceID);
	}

	/**
	 * All current service items, without the history rows.
	 */
	public List<ServiceDbItem> getServiceItems()
	{
		return queryItems("history_of IS NULL ORDER BY id");
	}

	@Override
	public List<ServiceDbItem> queryServiceItems(CertDbItemFilter filter)
	{
		if (filter == null || filter.commonName == null)
			return new ArrayList<ServiceDbItem>();
		return queryItems("history_of IS NULL AND common_name = ? ORDER BY id", filter.commonName);
	}

	@Override
	public List<ServiceDbItem> queryServiceItems(Certificate certificate)
	{
		return queryItems("history_of IS NULL AND serial = ? AND cert = ? ORDER BY id", serial(certificate), encoded(certificate));
	}

	@Override
	public int getServiceCount()
	{
		try (PreparedStatement ps = prepare("SELECT COUNT(*) FROM service WHERE history_of IS NULL");
				ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (SQLException e)
		{
			throw new CapiError("Certificate database error: " + e.getMessage(), 1003);
		}
	}

	@Override
	public void importService(ServiceDbItem serviceDbItem) throws CapiException
	{
		Certificate cert = serviceDbItem.getCert();
		String commonName = cert.getSubjectCommonName();
		try
		{
			connection.setAutoCommit(false);
			long id = insertRow(serviceDbItem, null, calculateServiceIdFromSubject(cert, null), commonName, serial(cert), encoded(cert));
			for (ServiceDbItem historyItem : serviceDbItem.getHistory())
				insertRow(historyItem, id, null, null, null, null);
			connection.commit();
		}
		catch (SQLException e)
		{
			rollback();
			throw new CapiException("Unable to import the service into the certificate database", 1003, e);
		}
		finally
		{
			autoCommit();
		}
	}

	@Override
	public void removeServiceItem(Certificate certificate) throws CapiException
	{
		String serial = serial(certificate);
		byte[] der = encoded(certificate);
		try
		{
			connection.setAutoCommit(false);
			update("DELETE FROM service WHERE history_of IN (SELECT id FROM service WHERE history_of IS NULL AND serial = ? AND cert = ?)", serial, der);
			update("DELETE FROM service WHERE history_of IS NULL AND serial = ? AND cert = ?", serial, der);
			connection.commit();
		}
		catch (SQLException e)
		{
			rollback();
			throw new CapiException("Unable to remove the certificate from the certificate database", 1003, e);
		}
		finally
		{
			autoCommit();
		}
	}

	@Override
	public List<AtrDbItem> getAtrWhiteList()
	{
		return atrList(WHITE_LIST, null);
	}

	@Override
	public List<AtrDbItem> getAtrBlackList()
	{
		return atrList(BLACK_LIST, null);
	}

	@Override
	public boolean isAtrInWhitelist(String atr)
	{
		return getWhiteListAtrItem(atr) != null;
	}

	@Override
	public boolean isAtrInBlacklist(String atr)
	{
		return getBlackListAtrItem(atr) != null;
	}

	@Override
	public AtrDbItem getWhiteListAtrItem(String atr)
	{
		List<AtrDbItem> items = atrList(WHITE_LIST, atr);
		return items.isEmpty() ? null : items.get(0);
	}

	@Override
	public AtrDbItem getBlackListAtrItem(String atr)
	{
		List<AtrDbItem> items = atrList(BLACK_LIST, atr);
		return items.isEmpty() ? null : items.get(0);
	}

	@Override
	public void replaceAtrWhitelist(List<String> list) throws CapiException
	{
		replaceAtrList(WHITE_LIST, list);
	}

	@Override
	public void replaceAtrBlacklist(List<String> list) throws CapiException
	{
		replaceAtrList(BLACK_LIST, list);
	}

	@Override
	public void removeAtrWhitelist(String entry) throws CapiException
	{
		atrUpdate("DELETE FROM atr WHERE list = ? AND atr = ?", WHITE_LIST, entry);
	}

	@Override
	public void removeAtrBlacklist(String entry) throws CapiException
	{
		atrUpdate("DELETE FROM atr WHERE list = ? AND atr = ?", BLACK_LIST, entry);
	}

	@Override
	public void addAtrToWhiteList(String atr) throws CapiException
	{
		atrUpdate("INSERT OR IGNORE INTO atr (list, atr) VALUES (?, ?)", WHITE_LIST, atr);
	}

	@Override
	public void addAtrToBlackList(String atr) throws CapiException
	{
		atrUpdate("INSERT OR IGNORE INTO atr (list, atr) VALUES (?, ?)", BLACK_LIST, atr);
	}

	/**
	 * SHA-256 over every column of every service row, history rows included, in row order.
	 */
	public byte[] computeServicesDigest() throws IOException
	{
		try (PreparedStatement ps = prepare("SELECT * FROM service ORDER BY id"); ResultSet rs = ps.executeQuery())
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				for (int i = 1; i <= columns; i++)
				{
					byte[] value = rs.getBytes(i);
					md.update(ByteBuffer.allocate(4).putInt(value == null ? -1 : value.length).array());
					if (value != null)
						md.update(value);
				}
			}
			return md.digest();
		}
		catch (SQLException | NoSuchAlgorithmException e)
		{
			throw new IOException("Unable to compute the certificate database digest", e);
		}
	}

	/**
	 * Replaces the manifest with the current digest and update time, signed when a signer is
	 * given.
	 */
	public void writeManifest(ManifestSigner signer) throws IOException
	{
		byte[] digest = computeServicesDigest();
		try (PreparedStatement ps = prepare("INSERT OR REPLACE INTO manifest (id, digest, signature, signature_algorithm, signer_cert, update_time) "
				+ "VALUES (1, ?, ?, ?, ?, ?)"))
		{
			ps.setBytes(1, digest);
			ps.setBytes(2, signer != null ? signer.sign(digest) : null);
			ps.setString(3, signer != null ? signer.getSignatureAlgorithm() : null);
			ps.setBytes(4, signer != null ? signer.getCertificate().getEncoded() : null);
			ps.setLong(5, System.currentTimeMillis());
			ps.executeUpdate();
		}
		catch (SQLException | GeneralSecurityException e)
		{
			throw new IOException("Unable to write the certificate database manifest", e);
		}
	}

	/**
	 * Returns the manifest, or null when the database has none.
	 */
	public Manifest readManifest() throws IOException
	{
		try (PreparedStatement ps = prepare("SELECT digest, signature, signature_algorithm, signer_cert, update_time FROM manifest WHERE id = 1");
				ResultSet rs = ps.executeQuery())
		{
			if (!rs.next())
				return null;
			byte[] signature = rs.getBytes(2);
			String algorithm = rs.getString(3);
			byte[] signerCert = rs.getBytes(4);
			if (signature != null && (algorithm == null || signerCert == null))
				throw new IOException("The manifest signature has no algorithm or signer certificate");
			X509Certificate signer = signerCert == null ? null
					: (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signerCert));
			return new Manifest(rs.getBytes(1), signature, algorithm, signer, new Date(rs.getLong(5)));
		}
		catch (SQLException | CertificateException e)
		{
			throw new IOException("Unable to read the certificate database manifest", e);
		}
	}

	@Override
	public void close() throws IOException
	{
		if (close)
			return;
		close = true;
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			throw new IOException("Unable to close the certificate database", e);
		}
	}

	private long insertRow(ServiceDbItem item, Long historyOf, String serviceId, String commonName, String serial, byte[] cert) throws SQLException
	{
		try (PreparedStatement ps = prepare("INSERT INTO service (history_of, service_id, common_name, serial, cert, service_type, service_status, "
				+ "status_starting_time, additional_info, valid_signature) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
		{
			ps.setObject(1, historyOf);
			ps.setString(2, serviceId);
			ps.setString(3, commonName);
			ps.setString(4, serial);
			ps.setBytes(5, cert);
			ps.setString(6, item.getServiceType().name());
			ps.setString(7, item.getServiceStatus());
			if (item.getStatusStartingTime() != null)
				ps.setLong(8, item.getStatusStartingTime().getTime());
			else
				ps.setNull(8, Types.INTEGER);
			ps.setString(9, String.join("\n", item.getAdditionServiceInfoUris()));
			ps.setInt(10, item.isValidSignature() ? 1 : 0);
			ps.executeUpdate();
		}
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()"))
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	private List<ServiceDbItem> queryItems(String where, Object... params)
	{
		try
		{
			return selectItems(where, null, params);
		}
		catch (SQLException | CapiException e)
		{
			throw new CapiError("Certificate database error: " + e.getMessage(), 1003);
		}
	}

	/**
	 * Reads service rows; history rows take the certificate of their service, given as
	 * serviceCert.
	 */
	private List<ServiceDbItem> selectItems(String where, Certificate serviceCert, Object... params) throws SQLException, CapiException
	{
		List<ServiceDbItem> items = new ArrayList<ServiceDbItem>();
		try (PreparedStatement ps = prepare(ITEM_QUERY + where))
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					Certificate cert = serviceCert != null ? serviceCert : new Certificate(rs.getBytes(2));
					List<ServiceDbItem> history = serviceCert != null ? null : selectItems("history_of = ? ORDER BY id", cert, rs.getLong(1));
					long start = rs.getLong(5);
					Date startingTime = rs.wasNull() ? null : new Date(start);
					String uris = rs.getString(6);
					items.add(new ServiceDbItem(cert, TSLServiceTypeIdentifiers.valueOf(rs.getString(3)), rs.getString(4), startingTime,
							uris == null || uris.isEmpty() ? null : Arrays.asList(uris.split("\n")), history, rs.getInt(7) != 0));
				}
			}
		}
		return items;
	}

	private List<AtrDbItem> atrList(String list, String atr)
	{
		List<AtrDbItem> items = new ArrayList<AtrDbItem>();
		try (PreparedStatement ps = prepare("SELECT atr FROM atr WHERE list = ? AND (? IS NULL OR atr = ?) ORDER BY atr"))
		{
			ps.setString(1, list);
			ps.setString(2, atr);
			ps.setString(3, atr);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					items.add(new AtrDbItem(rs.getString(1)));
			}
			return items;
		}
		catch (SQLException e)
		{
			throw new CapiError("Certificate database error: " + e.getMessage(), 1003);
		}
	}

	private void replaceAtrList(String list, List<String> atrs) throws CapiException
	{
		try
		{
			connection.setAutoCommit(false);
			update("DELETE FROM atr WHERE list = ?", list);
			for (String atr : atrs)
				update("INSERT OR IGNORE INTO atr (list, atr) VALUES (?, ?)", list, atr);
			connection.commit();
		}
		catch (SQLException e)
		{
			rollback();
			throw new CapiException("Unable to update the ATR list", 1003, e);
		}
		finally
		{
			autoCommit();
		}
	}

	private void atrUpdate(String sql, String list, String atr) throws CapiException
	{
		try
		{
			update(sql, list, atr);
		}
		catch (SQLException e)
		{
			throw new CapiException("Unable to update the ATR list", 1003, e);
		}
	}

	private void update(String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = prepare(sql))
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		}
	}

	private PreparedStatement prepare(String sql) throws SQLException
	{
		throwExceptionIfClosed();
		return connection.prepareStatement(sql);
	}

	private static String serial(Certificate certificate)
	{
		return certificate.getInternalCert().getSerialNumber().toString(16);
	}

	private static byte[] encoded(Certificate certificate)
	{
		try
		{
			return certificate.getInternalCert().getEncoded();
		}
		catch (CertificateEncodingException e)
		{
			throw new CapiError("Certificate encoding error: " + e.getMessage(), 1003);
		}
	}

	private void rollback()
	{
		try
		{
			connection.rollback();
		}
		catch (SQLException e)
		{
		}
	}

	private void autoCommit()
	{
		try
		{
			connection.setAutoCommit(true);
		}
		catch (SQLException e)
		{
		}
	}
}
