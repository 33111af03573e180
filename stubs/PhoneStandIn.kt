/*
 * Stand-in for the phone itself, which can't be had here: its adbd and what runs under its shell.
 * On 127.0.0.1, with ephemeral ports, it serves
 *  - the Wireless-debugging pairing service: TLS 1.3, SPAKE2 (the server side) over the pairing
 *    code and the exported keying material, then the encrypted peer info, keeping the app's key;
 *  - the connect service: the ADB transport (CNXN, STLS and TLS 1.3 with a paired key, OPEN,
 *    OKAY, WRTE, CLSE) with the services in [services]: shell: (each command is recorded in
 *    [commands] and answered plainly) and, once a shell command has started it (see [programs]),
 *    the recorder daemon on localabstract:alrenix_recorder;
 *  - scrcpy-server's audio: a shell command that runs com.genymobile.scrcpy.Server opens
 *    localabstract:scrcpy_<scid>, which streams the call audio in scrcpy 4.0's format (the codec id,
 *    then 12-byte headers and payloads: an AAC config packet, then one silent AAC frame each 1024
 *    samples at 48 kHz, paced in real time) until the app closes it. Any codec but aac gets the id 1
 *    (a configuration error), as the server does for a codec it can't start.
 * The app finds it through the system properties alrenix.adbPairing and alrenix.adbConnect
 * (host:port), which the tests set. Other programs (scrcpy-server, say) go into [programs] and
 * their sockets into [services] under their destination prefix.
 */
package stubs

import io.github.gardavel.spake2.Spake2Context
import io.github.gardavel.spake2.Spake2Role
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Date
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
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
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.Certificate
import org.bouncycastle.tls.CertificateEntry
import org.bouncycastle.tls.CertificateRequest
import org.bouncycastle.tls.DefaultTlsServer
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.SignatureAndHashAlgorithm
import org.bouncycastle.tls.TlsCredentials
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsServerProtocol
import org.bouncycastle.tls.crypto.TlsCryptoParameters
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider

class PhoneStandIn(val pairingCode: String = "123456") : Closeable {
    /** One open stream: what the app writes arrives on [input]; [write] waits for the app's OKAY. */
    class Stream internal constructor(private val send: (Int, ByteArray) -> Unit) {
        internal val okay = Semaphore(0)
        internal val feed = PipedOutputStream()
        /** Set once the app has closed the stream. */
        @Volatile var closed = false
        val input: InputStream = PipedInputStream(feed, 1 shl 16)

        fun write(data: ByteArray) {
            send(WRTE, data)
            okay.acquire()
        }

        fun close() = send(CLSE, ByteArray(0))
    }

    /** Every shell command the app ran, in order. */
    val commands: MutableList<String> = CopyOnWriteArrayList()
    /** adbd's services by destination prefix; a handler gets the rest of the destination and the stream. */
    val services = ConcurrentHashMap<String, (String, Stream) -> Unit>()
    /** What a shell command can start, by a word in the command; each gets the whole command. */
    val programs = ConcurrentHashMap<String, (String) -> Unit>()
    @Volatile var recording = false
    /** What the daemon answers to voipCallAnswered and voipCallerName. */
    @Volatile var callAnswered = -2
    @Volatile var callerName = ""
    @Volatile var logging = false

    private val pairedKeys = CopyOnWriteArrayList<BigInteger>()
    private val pairing = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val connect = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val tlsCrypto: JcaTlsCrypto = JcaTlsCryptoProvider().setProvider(BouncyCastleProvider()).create(SecureRandom())
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val certificate = selfSigned()

    val pairingPort: Int get() = pairing.localPort
    val connectPort: Int get() = connect.localPort

    fun start(): PhoneStandIn {
        services["shell:"] = ::shell
        programs["app.alrenix.server.RecorderHost"] = { services["localabstract:alrenix_recorder"] = ::recorderDaemon }
        programs["com.genymobile.scrcpy.Server 4.0 "] = { part ->
            val args = part.split(' ').associate { it.substringBefore('=') to it.substringAfter('=', "") }
            services["localabstract:scrcpy_${args["scid"]}"] = { _, audio -> scrcpyAudio(args["audio_codec"], audio) }
        }
        listen(pairing, ::pair)
        listen(connect, ::transport)
        return this
    }

    override fun close() {
        pairing.close()
        connect.close()
        open.forEach { runCatching { it.close() } }
    }

    private val open = CopyOnWriteArrayList<Socket>()

    private fun listen(server: ServerSocket, serve: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            open += socket
            thread(isDaemon = true) { runCatching { socket.use(serve) } }
        }
    }

    private inner class Tls(private val checkClient: Boolean) : DefaultTlsServer(tlsCrypto) {
        override fun getSupportedVersions(): Array<ProtocolVersion> = ProtocolVersion.TLSv13.only()

        lateinit var keyingMaterial: ByteArray

        override fun notifyHandshakeComplete() {
            super.notifyHandshakeComplete()
            keyingMaterial = context.exportKeyingMaterial("adb-label\u0000", null, 64)
        }

        override fun getCredentials(): TlsCredentials = JcaDefaultTlsCredentialedSigner(
            TlsCryptoParameters(context), tlsCrypto, keys.private,
            Certificate(ByteArray(0), arrayOf(CertificateEntry(tlsCrypto.createCertificate(certificate), null))),
            SignatureAndHashAlgorithm.rsa_pss_rsae_sha256,
        )

        override fun getCertificateRequest() =
            CertificateRequest(ByteArray(0), Vector(listOf(SignatureAndHashAlgorithm.rsa_pss_rsae_sha256)), null, null)

        /** The connect service lets in only a key that was paired. */
        override fun notifyClientCertificate(clientCertificate: Certificate) {
            val key = CertificateFactory.getInstance("X.509")
                .generateCertificate(clientCertificate.getCertificateAt(0).encoded.inputStream()).publicKey as RSAPublicKey
            if (checkClient && key.modulus !in pairedKeys) throw TlsFatalAlert(AlertDescription.access_denied)
        }
    }

    private fun pair(socket: Socket) {
        val tls = Tls(checkClient = false)
        val protocol = TlsServerProtocol(socket.getInputStream(), socket.getOutputStream()).apply { accept(tls) }
        val input = DataInputStream(protocol.inputStream)
        val output = protocol.outputStream
        val spake = Spake2Context(Spake2Role.BOB, "adb pair server\u0000".toByteArray(), "adb pair client\u0000".toByteArray())
        val theirs = readPacket(input)
        output.write(packet(0, spake.generateMessage(pairingCode.toByteArray() + tls.keyingMaterial)))
        val key = SecretKeySpec(ByteArray(16).also {
            HKDFBytesGenerator(SHA256Digest()).apply {
                init(HKDFParameters(spake.processMessage(theirs), null, "adb pairing_auth aes-128-gcm key".toByteArray()))
            }.generateBytes(it, 0, 16)
        }, "AES")
        // A wrong code gives another key, so the peer info does not open: hang up.
        val info = runCatching { gcm(Cipher.DECRYPT_MODE, key, readPacket(input)) }.getOrNull()
        if (info != null) {
            // Type 0, then the key in adb's format: base64 of {words, n0inv, modulus (little-endian), ...} and a name.
            val struct = Base64.getDecoder().decode(info.copyOfRange(1, (1 until info.size).first { info[it] == 0.toByte() }).decodeToString().substringBefore(' '))
            pairedKeys += BigInteger(1, struct.copyOfRange(8, 8 + 256).reversedArray())
            val mine = ByteArray(8192).also { it[0] = 1; "adb-standin".toByteArray().copyInto(it, 1) }
            output.write(packet(1, gcm(Cipher.ENCRYPT_MODE, key, mine)))
        }
        protocol.close()
    }

    private fun transport(socket: Socket) {
        var input = DataInputStream(socket.getInputStream())
        var output = socket.getOutputStream()
        check(read(input).command == CNXN)
        write(output, STLS, 0x01000000, 0)
        check(read(input).command == STLS)
        val protocol = TlsServerProtocol(socket.getInputStream(), socket.getOutputStream()).apply { accept(Tls(checkClient = true)) }
        input = DataInputStream(protocol.inputStream)
        output = protocol.outputStream
        write(output, CNXN, 0x01000001, 256 * 1024, "device::ro.product.name=standin;\u0000".toByteArray())
        val streams = ConcurrentHashMap<Int, Stream>()
        var nextId = 1
        while (true) {
            val message = read(input)
            val stream = streams[message.arg1]
            when (message.command) {
                OPEN -> {
                    val destination = message.data.decodeToString().trimEnd('\u0000')
                    val service = services.entries.firstOrNull { destination.startsWith(it.key) }
                    if (service == null) {
                        write(output, CLSE, 0, message.arg0)
                        continue
                    }
                    val localId = nextId++
                    val remoteId = message.arg0
                    val opened = Stream { command, data -> write(output, command, localId, remoteId, data) }
                    streams[localId] = opened
                    write(output, OKAY, localId, remoteId)
                    thread(isDaemon = true) {
                        runCatching { service.value(destination.removePrefix(service.key), opened) }
                    }
                }
                OKAY -> stream?.okay?.release()
                WRTE -> {
                    // flush wakes the reader at once (a pipe's reader otherwise looks again only each second).
                    runCatching { stream?.feed?.run { write(message.data); flush() } }
                    write(output, OKAY, message.arg1, message.arg0)
                }
                CLSE -> streams.remove(message.arg1)?.let { it.closed = true; it.feed.close(); it.okay.release() }
            }
        }
    }

    private fun shell(command: String, stream: Stream) {
        commands += command
        val out = StringBuilder()
        for (part in command.split(';').map(String::trim)) when {
            part.startsWith("echo ") -> out.append(part.removePrefix("echo ")).append('\n')
            part.startsWith("cmd deviceidle whitelist +") -> out.append("Added: ${part.substringAfter('+')}\n")
            "app_process" in part -> programs.entries.filter { it.key in part }.forEach { it.value(part) }
        }
        if (out.isNotEmpty()) stream.write(out.toString().toByteArray())
        stream.close()
    }

    /** The recorder daemon: one call a line, one answer a line. */
    private fun recorderDaemon(unused: String, stream: Stream) {
        val lines = stream.input.bufferedReader()
        while (true) {
            val line = lines.readLine() ?: break
            val argument = line.substringAfter(' ', "")
            val answer = when (line.substringBefore(' ')) {
                "isRecording" -> recording.toString()
                "voipCallAnswered" -> callAnswered.toString()
                "voipCallerName" -> callerName
                "hostUid" -> "2000"
                "setLogging" -> { logging = argument.toBoolean(); "ok" }
                else -> "ok"
            }
            stream.write("$answer\n".toByteArray())
        }
        stream.close()
    }

    /** scrcpy-server's audio socket; ends when the app closes the stream. */
    private fun scrcpyAudio(codec: String?, stream: Stream) {
        if (codec != "aac") return stream.write(ByteBuffer.allocate(4).putInt(1).array())
        fun packet(ptsAndFlags: Long, payload: ByteArray) =
            stream.write(ByteBuffer.allocate(12 + payload.size).putLong(ptsAndFlags).putInt(payload.size).put(payload).array())
        stream.write(ByteBuffer.allocate(4).putInt(0x00616163).array())
        // AudioSpecificConfig: AAC-LC, 48 kHz, two channels.
        packet(1L shl 62, byteArrayOf(0x11, 0x90.toByte()))
        // A channel pair element with no spectral data: one frame of silence.
        val silence = byteArrayOf(0x21, 0x10, 0x04, 0x60, 0x8C.toByte(), 0x1C)
        var frame = 0L
        val start = System.nanoTime()
        while (!stream.closed) {
            packet(frame * 1024 * 1_000_000 / 48_000, silence)
            frame++
            val due = start + frame * 1024 * 1_000_000_000 / 48_000
            Thread.sleep(maxOf(0, (due - System.nanoTime()) / 1_000_000))
        }
    }

    private fun selfSigned(): ByteArray {
        val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(1))
            setSignature(algorithm)
            setIssuer(X500Name("CN=adbd"))
            setSubject(X500Name("CN=adbd"))
            setStartDate(Time(Date(0)))
            setEndDate(Time(Date(4_000_000_000_000L)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(tbs.encoded); sign() }
        return DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
    }

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private companion object {
        const val CNXN = 0x4e584e43
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val STLS = 0x534c5453

        fun read(input: DataInputStream): Message {
            val header = ByteBuffer.wrap(ByteArray(24).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.int
            val arg0 = header.int
            val arg1 = header.int
            return Message(command, arg0, arg1, ByteArray(header.int).also(input::readFully))
        }

        fun write(output: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
            val message = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
                .putInt(data.sumOf { it.toInt() and 0xFF }).putInt(command.inv()).put(data)
            synchronized(output) { output.write(message.array()); output.flush() }
        }

        fun packet(type: Int, payload: ByteArray): ByteArray =
            ByteBuffer.allocate(6 + payload.size).put(1).put(type.toByte()).putInt(payload.size).put(payload).array()

        fun readPacket(input: DataInputStream): ByteArray {
            val header = ByteArray(6).also(input::readFully)
            return ByteArray(ByteBuffer.wrap(header, 2, 4).int).also(input::readFully)
        }

        fun gcm(mode: Int, key: SecretKeySpec, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").run { init(mode, key, GCMParameterSpec(128, ByteArray(12))); doFinal(data) }
    }
}

fun main() {
    val phone = PhoneStandIn().start()
    println("Phone stand-in: pairing code ${phone.pairingCode}")
    println("  -Dalrenix.adbPairing=127.0.0.1:${phone.pairingPort} -Dalrenix.adbConnect=127.0.0.1:${phone.connectPort}")
    Thread.currentThread().join()
}
