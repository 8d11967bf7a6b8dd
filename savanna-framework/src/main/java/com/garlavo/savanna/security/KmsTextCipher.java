/*
 * Loads encryption keys at construction by calling the stored procedure request_keys on the key
 * data source. The procedure returns a key-encryption key and three wrapped keys. The key type
 * picks one of the wrapped keys, which is decrypted with the key-encryption key. It can then be
 * checked by encrypting a fixed sample value and comparing the result with a value stored in
 * PARTY_ATTRIBUTE. Finally it is installed as the key of the inherited JceTextCipher.
 */
package com.garlavo.savanna.security;

import com.garlavo.savanna.common.db.DBIterator;
import com.garlavo.savanna.common.db.DBSession;
import com.garlavo.savanna.common.db.DBSource;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.NullType;
import com.garlavo.savanna.common.util.SqlUtil;

import java.sql.Types;
import java.util.Map;

import javax.sql.DataSource;

public class KmsTextCipher extends JceTextCipher {
    
    private static final Logger logger = Logger.getInstance(KmsTextCipher.class);
    
    /**
     * Sample plaintexts encrypted during the check. Each must equal the value whose ciphertext was
     * stored under the matching check attribute.
     */
    public static final String FAKE_CC_NUMBER = "5454545454545454";
    public static final String FAKE_USER_NUMBER = "111111";
    public static final String FAKE_MISC_NUMBER = "123456";
    
    /**
     * Accepted key types, matched case-insensitively against keyType.
     */
    public static final String CC_KEY = "cc_key";
    public static final String USER_KEY = "user_key";
    public static final String MISC_KEY = "misc_key";
    /**
     * role_id values of the PARTY_ATTRIBUTE rows that hold each key's encrypted sample.
     */
    public final static String CC_KEY_CHECK = "CC_KEY_CHECK";
    public final static String USER_KEY_CHECK = "USER_KEY_CHECK";
    public final static String MISC_KEY_CHECK = "MISC_KEY_CHECK";

    private DataSource kmsDataSource;
    private DBSource dbSource;
    private String algorithm;
    private String keyType;
    private String encodeString;
    private String checkAttribute;

    /**
     * Same as the other constructor with needCheck set to true, so the key is always verified.
     */
    public KmsTextCipher(DataSource kmsdataSource, DBSource dbSource, String algorithm, String keyType) {
        setKmsDataSource(kmsdataSource);
        setDbSource(dbSource);
        setAlgorithm(algorithm);
        setKeyType(keyType);
        this.initializeProperties(true);
    }

    public KmsTextCipher(DataSource kmsdataSource, DBSource dbSource, String algorithm, String keyType,
            boolean needCheck) {
        setKmsDataSource(kmsdataSource);
        setDbSource(dbSource);
        setAlgorithm(algorithm);
        setKeyType(keyType);
        this.initializeProperties(needCheck);
    }

    /**
     * Retrieve the keys sync.
     */
    public void initializeProperties(boolean needCheck) {
        try {
            logger.info("KMS: Ready to request " + this.getKeyType());
            // Four VARCHAR output slots. After the call they are read back by position from args.
            NullType kek = new NullType(Types.VARCHAR, true);
            NullType ccKey = new NullType(Types.VARCHAR, true);
            NullType userKey = new NullType(Types.VARCHAR, true);
            NullType miscKey = new NullType(Types.VARCHAR, true);
            // Inputs at positions 0-3 are the key type, host name, host address and a startup
            // message, and outputs follow at 4-7.
            Object[] args = new Object[] {
                    getKeyType(), Config.getHostName(), Config.getHostAddress(),
                    "App " + Config.getWebapp() + " starts up", kek, ccKey, userKey, miscKey
            };
            SqlUtil.execSp(getKmsDataSource().getConnection(), "request_keys", args, true);
            /*
             * Pos:4 : the key-encryption key, used to decrypt the other keys
             * Pos:5-7 : cc, user and misc keys
             */
            JceTextCipher cipher = new JceTextCipher(new TextSecretKey(this.getAlgorithm(), String.valueOf(args[4])));
            // The key type decides which of positions 5-7 is decrypted, and which check attribute
            // and sample value go with it.
            if (CC_KEY.equalsIgnoreCase(this.getKeyType())) {
                // request and set CC key parameter
                this.setEncodeString(cipher.decrypt(String.valueOf(args[5])));
                this.setCheckAttribute(CC_KEY_CHECK);
                if (needCheck) {
                    checkEncodeString(getEncodeString(), this.getAlgorithm(), this.getCheckAttribute(), FAKE_CC_NUMBER);
                }
            } else if (USER_KEY.equalsIgnoreCase(this.getKeyType())) {
                this.setEncodeString(cipher.decrypt(String.valueOf(args[6])));
                this.setCheckAttribute(USER_KEY_CHECK);
                if (needCheck) {
                    checkEncodeString(getEncodeString(), this.getAlgorithm(), this.getCheckAttribute(), FAKE_USER_NUMBER);
                }
            } else if (MISC_KEY.equalsIgnoreCase(this.getKeyType())) {
                this.setEncodeString(cipher.decrypt(String.valueOf(args[7])));
                this.setCheckAttribute(MISC_KEY_CHECK);
                if (needCheck) {
                    checkEncodeString(getEncodeString(), this.getAlgorithm(), this.getCheckAttribute(), FAKE_MISC_NUMBER);
                }
            }
            // From here on, encrypt and decrypt in JceTextCipher use the decrypted key.
            this.setKey(new TextSecretKey(this.getAlgorithm(), getEncodeString()));
            logger.info("KMS: " + this.getKeyType() + " requests completed successfully");
        } catch (Exception e) {
            throw new NestedRuntimeException("Error in loading keys from kms.", e);
        }
    }
    
    /**
     * Encrypts the sample with the candidate key, then compares it case-insensitively with the
     * first stored value for the attribute. A match needs encryption of the same sample with the
     * same key to produce the stored text.
     */
    private void checkEncodeString(String encodeString, String algorithm, String checkAttribute, String fakeNumber) {
        JceTextCipher cipher = new JceTextCipher(new TextSecretKey(algorithm, encodeString));
        String value = cipher.encrypt(fakeNumber);
        DBSession session = null;
        try {
            session = dbSource.createSession();
            DBIterator iterator = session.query(new StringBuffer()
                    .append(" select pa.ATTRIB_VALUE as value from PARTY_ATTRIBUTE pa ")
                    .append(" left join PARTY_ROLE pr on pa.party_id = pr.party_id ")
                    .append(" where pa.role_id = '").append(checkAttribute).append("'")
                    .append(" and pr.role_id = 'PARENT_ORG' ").append(" and pa.attrib_value is not null ")
                    .append(" order by pr.party_id asc ").toString());
            // Only the first row counts. Because the query orders by party_id, that is the lowest
            // PARENT_ORG party with a non-null value.
            Map[] result = (Map[]) iterator.toArray();
            if (result.length <= 0 || !value.equalsIgnoreCase(String.valueOf(result[0].get("value")))) {
                // the stored check value is missing or does not match the key
                throw new RuntimeException("fail in check attribute:" + checkAttribute);
            }
        } finally {
            // Runs even when the check throws, so the session is released on every path.
            DBSource.release(session);
        }
    }

    public DataSource getKmsDataSource() {
        return kmsDataSource;
    }

    public void setKmsDataSource(DataSource kmsDataSource) {
        this.kmsDataSource = kmsDataSource;
    }

    public DBSource getDbSource() {
        return dbSource;
    }

    public void setDbSource(DBSource dbSource) {
        this.dbSource = dbSource;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    /**
     * Returns the decrypted key text that was installed by initializeProperties.
     */
    public String getEncodeString() {
        return encodeString;
    }

    protected void setEncodeString(String encodeString) {
        this.encodeString = encodeString;
    }

    protected String getCheckAttribute() {
        return checkAttribute;
    }

    protected void setCheckAttribute(String checkAttribute) {
        this.checkAttribute = checkAttribute;
    }
}
