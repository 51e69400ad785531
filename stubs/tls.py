"""Stand-in helper (not part of the service): makes, once, a self-signed certificate for
localhost and a PKCS12 truststore holding it for the JVM, both under stubs/run/ (kept out of git).
Used by api_stub.py and receiver.py."""
import os
import ssl
import subprocess

RUN_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "run")
CERT = os.path.join(RUN_DIR, "cert.pem")
KEY = os.path.join(RUN_DIR, "key.pem")
TRUSTSTORE = os.path.join(RUN_DIR, "truststore.p12")


def server_context():
    os.makedirs(RUN_DIR, exist_ok=True)
    if not os.path.exists(CERT):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", KEY,
                        "-out", CERT, "-days", "3650", "-subj", "/CN=localhost",
                        "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"],
                       check=True, capture_output=True)
        if os.path.exists(TRUSTSTORE):
            os.remove(TRUSTSTORE)
    if not os.path.exists(TRUSTSTORE):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", CERT,
                        "-keystore", TRUSTSTORE, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(CERT, KEY)
    return context
