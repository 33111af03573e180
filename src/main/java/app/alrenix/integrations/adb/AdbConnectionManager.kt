/*
 * The app's own ADB client for this phone's adbd. It keeps the app's key (RSA 2048 with a
 * self-signed certificate, in the app's files), pairs with a Wireless-debugging pairing code
 * (TLS 1.3, SPAKE2 over the exported keying material, then the encrypted peer info), and holds one
 * transport connection (CNXN, then STLS or AUTH) over which streams to adbd's services are opened
 * (OPEN, OKAY, WRTE, CLSE). A reader thread hands each incoming message to its stream.
 */
package app.alrenix.integrations.adb

import android.content.Context
import android.os.Build
import app.alrenix.utils.AppLogger
import io.github.gardavel.spake2.Spake2Context
import io.github.gardavel.spake2.Spake2Role
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.tls.Certificate
import org.bouncycastle.tls.CertificateEntry
import org.bouncycastle.tls.CertificateRequest
import org.bouncycastle.tls.DefaultTlsClient
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.SignatureAndHashAlgorithm
import org.bouncycastle.tls.TlsAuthentication
import org.bouncycastle.tls.TlsClientProtocol
import org.bouncycastle.tls.TlsCredentials
import org.bouncycastle.tls.TlsNoCloseNotifyException
import org.bouncycastle.tls.TlsServerCertificate
import org.bouncycastle.tls.crypto.TlsCryptoParameters
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider

/**
 * The constructor is private, so the app obtains the manager only through getInstance. The manager
 * holds at most one adbd connection, and it tracks that connection's streams by their local id.
 */
class AdbConnectionManager private constructor(private val context: Context) {

    /**
     * Holds one transport message: the command word, two arguments and the payload. The header's
     * checksum and magic fields are written when sending but are not kept when reading.
     */
    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /**
     * maxData is the maximum payload adbd announced in arg1 of its CNXN. Each stream splits its
     * writes into chunks of at most this size.
     */
    private class Connection(val socket: Socket, val input: DataInputStream, val output: OutputStream, val maxData: Int)

    /**
     * Marked volatile so that isConnected and openStream see a value that was set by connect or
     * cleared by the reader thread.
     */
    @Volatile private var connection: Connection? = null
    /**
     * Keyed by local stream id. adbd echoes this id as arg1 of OKAY, WRTE and CLSE, which is how
     * readLoop finds the stream each message is for.
     */
    private val streams = ConcurrentHashMap<Int, AdbStream>()
    /**
     * Ids are handed out from 1 upward, one per openStream call, and a refused open still uses up
     * its id.
     */
    private val nextId = AtomicInteger(1)

    /** The key pair and the DER certificate made for it, created on first use and kept. */
    private val identity: Pair<KeyPair, ByteArray> by lazy {
        // The key and certificate live under filesDir/adb. Both files must exist for them to be
        // reused; if only one exists, a new pair is generated and both files are rewritten.
        val dir = File(context.filesDir, "adb")
        val keyFile = File(dir, "adbkey.pk8")
        val certFile = File(dir, "adbkey.crt")
        if (keyFile.exists() && certFile.exists()) {
            val cert = certFile.readBytes()
            // The public key is read back from the stored certificate rather than from a separate
            // file, so the key pair and the certificate always describe the same key.
            val public = CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream()).publicKey
            KeyPair(public, KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))) to cert
        } else {
            val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val cert = selfSigned(keys)
            // The files are written only after the certificate has been built, so a failure while
            // signing leaves neither file behind.
            dir.mkdirs()
            keyFile.writeBytes(keys.private.encoded)
            certFile.writeBytes(cert)
            keys to cert
        }
    }

    /**
     * Becomes true when connect succeeds. disconnect only closes the socket; the flag turns false
     * once readLoop exits and clears the field.
     */
    fun isConnected(): Boolean = connection != null

    /**
     * Pairs with the Wireless-debugging pairing service at [host]:[port]. True when the phone took
     * the code; false when the exchange broke off after the key exchange, which is how a wrong
     * code shows. Network and TLS failures throw.
     */
    fun pair(host: String, port: Int, code: String): Boolean {
        Socket(host, port).use { socket ->
            socket.soTimeout = 15_000
            // The handshake callback fills keyingMaterial, so it can be read only after
            // protocol.connect has returned.
            val tls = AdbTlsClient()
            val protocol = TlsClientProtocol(socket.getInputStream(), socket.getOutputStream())
            protocol.connect(tls)
            val input = DataInputStream(protocol.inputStream)
            val output = protocol.outputStream
            val spake = Spake2Context(Spake2Role.ALICE, CLIENT_NAME, SERVER_NAME)
            try {
                // The password is the code's bytes followed by the TLS exported keying material.
                // Both ends must therefore share this TLS session as well as the code to derive
                // the same key.
                val password = code.toByteArray() + tls.keyingMaterial
                output.write(pairingPacket(SPAKE2_MSG, spake.generateMessage(password)))
                // If the phone closes the exchange at this point, readPairingPacket returns null
                // and pair reports false.
                val theirs = readPairingPacket(input) ?: return false
                // A message that SPAKE2 cannot process also yields false rather than an exception.
                val key = runCatching { spake.processMessage(theirs) }.getOrNull() ?: return false
                // HKDF with SHA-256 and no salt expands the SPAKE2 key into 16 bytes, which become
                // an AES-128 key.
                val aes = SecretKeySpec(ByteArray(16).also { out ->
                    HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(key, null, HKDF_INFO)) }
                        .generateBytes(out, 0, out.size)
                }, "AES")
                // Sends this app's public key in adb's format, sealed with the derived key.
                output.write(pairingPacket(PEER_INFO, gcm(Cipher.ENCRYPT_MODE, aes, peerInfo())))
                val reply = readPairingPacket(input) ?: return false
                // The reply must decrypt and pass the GCM tag check under the same key. If the two
                // sides derived different keys, the check throws and the result is false.
                return runCatching { gcm(Cipher.DECRYPT_MODE, aes, reply) }.isSuccess
            } finally {
                // Runs on every return path, including the early false returns.
                spake.destroy()
                runCatching { protocol.close() }
            }
        }
    }

    /**
     * Connects to adbd at [host]:[port]: CNXN, then TLS with the paired key when adbd asks for it
     * (STLS, the Wireless-debugging connect service), or RSA authentication (AUTH, the armed
     * loopback). [mayPrompt] lets it offer the public key, which raises the phone's "Allow
     * debugging?" prompt, when the signature is not accepted.
     */
    @Synchronized
    fun connect(host: String, port: Int, mayPrompt: Boolean = false): Boolean {
        // Closes the socket of any existing connection first. Its reader thread later clears its
        // own state.
        disconnect()
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), 5_000)
            // The longer timeout gives the user time to answer the on-screen prompt before a read
            // fails.
            socket.soTimeout = if (mayPrompt) 60_000 else 10_000
            var input = DataInputStream(socket.getInputStream())
            var output = socket.getOutputStream()
            // Announces a host-side peer with the NUL-terminated banner and offers MAX_PAYLOAD as
            // the largest payload this side accepts.
            write(output, A_CNXN, A_VERSION, MAX_PAYLOAD, "host::\u0000".toByteArray())
            // Records whether the one signature attempt has been spent. If another AUTH token
            // arrives afterward, adbd did not accept the signature.
            var signed = false
            while (true) {
                val message = read(input)
                when (message.command) {
                    A_STLS -> {
                        // After answering STLS, the handshake runs over the raw socket input.
                        // Every later message, including adbd's CNXN, is then read and written
                        // through the TLS streams.
                        write(output, A_STLS, A_STLS_VERSION, 0)
                        val tls = TlsClientProtocol(socket.getInputStream(), output)
                        tls.connect(AdbTlsClient())
                        input = DataInputStream(tls.inputStream)
                        output = tls.outputStream
                    }
                    A_AUTH -> when {
                        // The first token is answered with a signature. A later token means the
                        // signature was rejected: with mayPrompt the public key is sent, otherwise
                        // connect fails.
                        !signed -> { signed = true; write(output, A_AUTH, AUTH_SIGNATURE, 0, sign(message.data)) }
                        mayPrompt -> write(output, A_AUTH, AUTH_RSAPUBLICKEY, 0, (adbPublicKey() + "\u0000").toByteArray())
                        else -> throw IOException("adbd did not accept this key")
                    }
                    A_CNXN -> {
                        // Removing the timeout lets the reader wait indefinitely on an idle
                        // connection without failing.
                        socket.soTimeout = 0
                        val opened = Connection(socket, input, output, message.arg1)
                        connection = opened
                        // The reader runs on a daemon thread, so it does not keep the process
                        // alive.
                        thread(isDaemon = true, name = "alrenix-adb") { readLoop(opened) }
                        return true
                    }
                    else -> throw IOException("unexpected message 0x${message.command.toString(16)}")
                }
            }
        } catch (e: Exception) {
            // Every failure, including a timeout or a rejected key, closes the socket and returns
            // false. Because connection is assigned only on success, it is not set by this
            // attempt.
            AppLogger.w(TAG, "ADB connect to $host:$port failed: ${e.message}")
            runCatching { socket.close() }
            return false
        }
    }

    fun disconnect() {
        // This only closes the socket. The reader thread's finally block then clears the field and
        // closes the streams.
        connection?.let { runCatching { it.socket.close() } }
    }

    /** Opens a stream to one of adbd's services, for example "shell:id"; throws when adbd refuses it. */
    fun openStream(destination: String): AdbStream {
        val current = connection ?: throw IOException("not connected to adbd")
        val localId = nextId.getAndIncrement()
        // The callback ties every write to this connection's output. Each message carries the
        // local id first and adbd's id second, and a CLSE removes the stream from the map before
        // it is sent.
        val stream = AdbStream(localId, current.maxData) { opened, command, data ->
            if (command == A_CLSE) streams.remove(localId)
            write(current.output, command, localId, opened.remoteId, data)
        }
        // The stream is registered before OPEN goes out, so adbd's OKAY finds it even if it
        // arrives on the reader thread at once.
        streams[localId] = stream
        write(current.output, A_OPEN, localId, 0, (destination + "\u0000").toByteArray())
        // awaitOpen returns false on timeout and also when adbd answered with CLSE. In both cases
        // the stream is dropped and the call throws.
        if (!stream.awaitOpen(10_000)) {
            streams.remove(localId)
            throw IOException("adbd refused $destination")
        }
        return stream
    }

    private fun readLoop(current: Connection) {
        try {
            while (true) {
                val message = read(current.input)
                // In adbd's messages, arg1 is this side's local id and arg0 is adbd's own id.
                val stream = streams[message.arg1]
                when (message.command) {
                    // The stream's first OKAY opens it and records adbd's id. Each later OKAY
                    // releases one waiting write.
                    A_OKAY -> stream?.onOkay(message.arg0)
                    A_WRTE -> {
                        stream?.onData(message.data)
                        // Acknowledges with the ids swapped back to local first, adbd second. Data
                        // for an unknown id is still acknowledged, and onData puts into an
                        // unbounded queue, so this acknowledgment never waits on the stream's
                        // reader.
                        write(current.output, A_OKAY, message.arg1, message.arg0)
                    }
                    // Any other command is ignored.
                    A_CLSE -> streams.remove(message.arg1)?.onClose()
                }
            }
        } catch (e: Exception) {
            // The loop ends only through an exception, such as a closed socket or a bad header.
            AppLogger.i(TAG, "ADB connection ended: ${e.message}")
        } finally {
            // The field is cleared only if it still holds this connection, so an old reader
            // finishing late cannot erase a newer connection made by connect.
            if (connection === current) connection = null
            runCatching { current.socket.close() }
            // Closing every remaining stream gives blocked readers END and releases writers
            // waiting for an OKAY.
            streams.values.forEach { it.onClose() }
            streams.clear()
        }
    }

    private inner class AdbTlsClient : DefaultTlsClient(tlsCrypto) {
        /**
         * Only TLS 1.3 is offered.
         */
        override fun getSupportedVersions(): Array<ProtocolVersion> = ProtocolVersion.TLSv13.only()

        /** Keying material for the pairing password; TLS exports it only once the handshake is complete. */
        lateinit var keyingMaterial: ByteArray

        override fun notifyHandshakeComplete() {
            super.notifyHandshakeComplete()
            // Exports 64 bytes under the label with no context value. This is the earliest point
            // at which the handshake is complete.
            keyingMaterial = context.exportKeyingMaterial(EKM_LABEL, null, EKM_SIZE)
        }

        override fun getAuthentication(): TlsAuthentication = object : TlsAuthentication {
            // adbd's certificate is self-signed: the pairing code, and adbd's check of this
            // app's key, stand for trust here.
            override fun notifyServerCertificate(serverCertificate: TlsServerCertificate) = Unit

            // The credentials use the app's stored key and certificate. The request's context is
            // echoed back in the certificate chain, and the signature scheme is RSA-PSS with
            // SHA-256.
            override fun getClientCredentials(request: CertificateRequest): TlsCredentials {
                val (keys, cert) = identity
                val chain = Certificate(
                    request.certificateRequestContext,
                    arrayOf(CertificateEntry(tlsCrypto.createCertificate(cert), null)),
                )
                return JcaDefaultTlsCredentialedSigner(
                    TlsCryptoParameters(context), tlsCrypto, keys.private, chain,
                    SignatureAndHashAlgorithm.rsa_pss_rsae_sha256,
                )
            }
        }
    }

    /** The key in adb's format: base64 of its RSAPublicKey struct, then " user@host". */
    private fun adbPublicKey(): String {
        val key = identity.first.public as RSAPublicKey
        val n = key.modulus
        // r32 is 2^32, the modulus used for the n0inv field written below.
        val r32 = BigInteger.ONE.shiftLeft(32)
        // The struct takes 524 bytes: 4 for the word count, 4 for n0inv, 256 for the modulus, 256
        // for rr and 4 for the exponent. The count 64 is the modulus length in 32-bit words (64 ×
        // 32 = 2048 bits), n0inv is -n⁻¹ mod 2^32, and rr is 2^4096 mod n. All fields are
        // little-endian.
        val struct = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(64)
            .putInt((r32 - n.modInverse(r32)).toInt())
            .put(littleEndian(n))
            .put(littleEndian(BigInteger.ONE.shiftLeft(4096).mod(n)))
            .putInt(key.publicExponent.toInt())
        // The part after the space is a label made of "alrenix@" and Build.DEVICE.
        return Base64.getEncoder().encodeToString(struct.array()) + " alrenix@${Build.DEVICE}"
    }

    /** Type 0 (an RSA public key) and the key in adb's format, zero-padded to 8192 bytes. */
    private fun peerInfo(): ByteArray = ByteArray(PEER_INFO_SIZE).also { info ->
        adbPublicKey().toByteArray().copyInto(info, 1)
    }

    /** adbd's legacy AUTH: the 20-byte token is signed as a SHA-1 digest. */
    private fun sign(token: ByteArray): ByteArray = Signature.getInstance("NONEwithRSA").run {
        initSign(identity.first.private)
        // The fixed prefix goes in front of the token, so NONEwithRSA's PKCS#1 padding produces a
        // signature over the token as if the token were a SHA-1 digest.
        update(SHA1_DIGEST_INFO + token)
        sign()
    }

    private fun selfSigned(keys: KeyPair): ByteArray {
        val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val name = X500Name("CN=AlreNix")
        val now = System.currentTimeMillis()
        val tbs = V3TBSCertificateGenerator().apply {
            // The serial number is the creation time in milliseconds, so certificates made at
            // different moments get different serials.
            setSerialNumber(ASN1Integer(now))
            setSignature(algorithm)
            setIssuer(name)
            setSubject(name)
            // The certificate is valid from one day (86,400,000 ms) before creation until about 30
            // years after. The L suffix keeps 30 * 365 * 86_400_000 in Long arithmetic.
            setStartDate(Time(Date(now - 86_400_000L)))
            setEndDate(Time(Date(now + 30 * 365 * 86_400_000L)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private)
            update(tbs.encoded)
            sign()
        }
        // Assembles the DER certificate from three parts in order: the TBS structure, the
        // algorithm identifier repeated, and the signature as a bit string.
        return DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
    }

    companion object {
        private const val TAG = "CV:Adb"
        private const val A_CNXN = 0x4e584e43
        private const val A_AUTH = 0x48545541
        private const val A_OPEN = 0x4e45504f
        private const val A_OKAY = 0x59414b4f
        private const val A_CLSE = 0x45534c43
        private const val A_WRTE = 0x45545257
        private const val A_STLS = 0x534c5453
        private const val A_VERSION = 0x01000001
        private const val A_STLS_VERSION = 0x01000000
        /**
         * Serves two purposes: it is the payload size offered in CNXN, and the largest payload
         * that read() accepts.
         */
        private const val MAX_PAYLOAD = 1024 * 1024
        private const val AUTH_SIGNATURE = 2
        private const val AUTH_RSAPUBLICKEY = 3

        private const val SPAKE2_MSG = 0
        private const val PEER_INFO = 1
        /**
         * Sets the size of the peer-info buffer. It also bounds incoming pairing packets, with
         * room for a 16-byte GCM tag.
         */
        private const val PEER_INFO_SIZE = 8192
        private const val EKM_LABEL = "adb-label\u0000"
        private const val EKM_SIZE = 64
        private val CLIENT_NAME = "adb pair client\u0000".toByteArray()
        private val SERVER_NAME = "adb pair server\u0000".toByteArray()
        private val HKDF_INFO = "adb pairing_auth aes-128-gcm key".toByteArray()
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        /**
         * One crypto instance, backed by BouncyCastle, is shared by every TLS client this class
         * creates.
         */
        private val tlsCrypto: JcaTlsCrypto by lazy {
            JcaTlsCryptoProvider().setProvider(BouncyCastleProvider()).create(SecureRandom())
        }

        @Volatile private var instance: AdbConnectionManager? = null

        fun getInstance(context: Context): AdbConnectionManager =
            instance ?: synchronized(this) {
                instance ?: AdbConnectionManager(context.applicationContext).also { instance = it }
            }

        private fun read(input: DataInputStream): Message {
            // The header is six little-endian ints. Only the first four are used, so the checksum
            // and magic fields are not verified.
            val header = ByteBuffer.wrap(ByteArray(24).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.int
            val arg0 = header.int
            val arg1 = header.int
            val size = header.int
            // A negative size, or one above MAX_PAYLOAD, throws. When this happens on the reader
            // thread, it ends the connection.
            if (size !in 0..MAX_PAYLOAD) throw IOException("bad ADB payload size $size")
            return Message(command, arg0, arg1, ByteArray(size).also(input::readFully))
        }

        /**
         * The checksum is the unsigned sum of the payload bytes; for example, {0x01, 0xFF} gives
         * 256. The last header field is the bitwise complement of the command.
         */
        private fun write(output: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
            val message = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
                .putInt(data.sumOf { it.toInt() and 0xFF }).putInt(command.inv())
                .put(data)
            // Locking on the output stops messages sent from different threads, such as the
            // reader's OKAY and a stream's WRTE, from interleaving their bytes.
            synchronized(output) {
                output.write(message.array())
                output.flush()
            }
        }

        /** A pairing packet: version 1, the type, and the size as a big-endian u32. */
        private fun pairingPacket(type: Int, payload: ByteArray): ByteArray =
            ByteBuffer.allocate(6 + payload.size).put(1).put(type.toByte()).putInt(payload.size).put(payload).array()

        /** The payload of the next pairing packet, or null when the phone closed the exchange. */
        private fun readPairingPacket(input: DataInputStream): ByteArray? = try {
            val header = ByteArray(6).also(input::readFully)
            // Reads bytes 2 to 5 as the size. ByteBuffer defaults to big-endian, which matches
            // pairingPacket.
            val size = ByteBuffer.wrap(header, 2, 4).int
            // The accepted size range is 1 to 8208, the peer-info size plus a 16-byte GCM tag.
            if (header[0].toInt() != 1 || size !in 1..PEER_INFO_SIZE + 16) throw IOException("bad pairing packet")
            ByteArray(size).also(input::readFully)
        } catch (_: EOFException) {
            null
        } catch (_: TlsNoCloseNotifyException) {
            null
        }

        /** Each side seals one message, so both use sequence number 0, a little-endian counter in the 12-byte IV. */
        private fun gcm(mode: Int, key: SecretKeySpec, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").run {
                // Uses a 128-bit tag with a 12-byte all-zero IV.
                init(mode, key, GCMParameterSpec(128, ByteArray(12)))
                doFinal(data)
            }

        private fun littleEndian(n: BigInteger): ByteArray {
            val be = n.toByteArray()
            // Reverses the big-endian bytes into 256 little-endian bytes. A sign byte at be[0] of
            // a 257-byte array is never read, and shorter values are padded with zeros at the high
            // end.
            return ByteArray(256) { i -> if (i < be.size) be[be.size - 1 - i] else 0 }
        }
    }
}

/**
 * One stream to an adbd service. Data arrives through [openInputStream] until adbd closes the
 * stream; each write waits for adbd's OKAY before the next one goes out.
 */
class AdbStream internal constructor(
    private val localId: Int,
    private val maxData: Int,
    private val send: (AdbStream, Int, ByteArray) -> Unit,
) : Closeable {
    /**
     * The value 0 means adbd has not yet confirmed the open. The first OKAY sets it.
     */
    @Volatile internal var remoteId = 0
    @Volatile private var closed = false
    /**
     * Counted down either by the first OKAY or by onClose, so awaitOpen never waits past a close.
     */
    private val opened = CountDownLatch(1)
    /**
     * The queue is unbounded. The END sentinel is recognized by reference, so a real empty payload
     * would also be taken as END.
     */
    private val incoming = LinkedBlockingQueue<ByteArray>()
    /**
     * The semaphore starts at 0, so each chunk written waits for a later OKAY or a close.
     */
    private val writable = Semaphore(0)

    val isOpen: Boolean get() = !closed

    /**
     * Returns true only when the open was confirmed and no close happened before it.
     */
    internal fun awaitOpen(timeoutMs: Long): Boolean = opened.await(timeoutMs, TimeUnit.MILLISECONDS) && !closed

    internal fun onOkay(remote: Int) {
        // An OKAY that arrives before any remote id is recorded counts as the open confirmation.
        if (remoteId == 0) {
            remoteId = remote
            opened.countDown()
        } else {
            writable.release()
        }
    }

    internal fun onData(data: ByteArray) = incoming.put(data)

    /**
     * Wakes every waiter: awaitOpen, readers that receive END, and a writer blocked on the
     * semaphore.
     */
    internal fun onClose() {
        closed = true
        opened.countDown()
        incoming.put(END)
        writable.release()
    }

    fun openInputStream(): InputStream = object : InputStream() {
        // buffer and position belong to each InputStream returned, but the queue is shared, so two
        // input streams would split the incoming data between them.
        private var buffer = ByteArray(0)
        private var position = 0

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (position >= buffer.size) {
                val next = incoming.take()
                if (next === END) {
                    // Putting END back means every later read also returns -1.
                    incoming.put(END)
                    return -1
                }
                buffer = next
                position = 0
            }
            // For example, a 10-byte chunk read with len 4 returns 4, then 4, then 2.
            val n = minOf(len, buffer.size - position)
            buffer.copyInto(b, off, position, position + n)
            position += n
            return n
        }
    }

    fun openOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        // The data is sent in chunks of at most maxData, with each chunk waiting for adbd's OKAY.
        // For example, 10,000 bytes with maxData 4096 go out as 4096, 4096 and 1808.
        override fun write(b: ByteArray, off: Int, len: Int) {
            var from = off
            while (from < off + len) {
                if (closed) throw IOException("ADB stream closed")
                val n = minOf(off + len - from, maxData)
                send(this@AdbStream, A_WRTE, b.copyOfRange(from, from + n))
                // If the stream closes during this wait, onClose's release ends the wait, and the
                // next pass through the loop throws.
                writable.acquire()
                from += n
            }
        }
    }

    override fun close() {
        if (closed) return
        // A failed send is ignored, so local state is still closed and waiters are woken.
        runCatching { send(this, A_CLSE, ByteArray(0)) }
        onClose()
    }

    private companion object {
        /**
         * These values must equal the manager's A_WRTE and A_CLSE, since the send callback
         * compares against them.
         */
        const val A_WRTE = 0x45545257
        const val A_CLSE = 0x45534c43
        val END = ByteArray(0)
    }
}
