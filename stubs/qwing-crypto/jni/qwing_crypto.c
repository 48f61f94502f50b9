/* Replacement for libqwing_crypto: each native function of io.sybera.qwing.crypto.QwingCrypto hands its arguments to io.sybera.qwing.stubs.crypto.QwingCryptoStub and returns its result. */
#include <jni.h>
#include <stdarg.h>

#define STUB "io/sybera/qwing/stubs/crypto/QwingCryptoStub"
#define S "Ljava/lang/String;"
#define B "[B"
#define FN(ret, name) JNIEXPORT ret JNICALL Java_io_sybera_qwing_crypto_QwingCrypto_##name

/* The class is looked up through the loader of QwingCrypto on every call. A failed lookup
 * leaves its Java exception pending, which the caller then sees. */
static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, STUB);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static jobject call_object(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls;
    jmethodID m = find(env, &cls, name, sig);
    if (m == NULL) return NULL;
    va_list args;
    va_start(args, sig);
    jobject result = (*env)->CallStaticObjectMethodV(env, cls, m, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

static jint call_int(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls;
    jmethodID m = find(env, &cls, name, sig);
    if (m == NULL) return 0;
    va_list args;
    va_start(args, sig);
    jint result = (*env)->CallStaticIntMethodV(env, cls, m, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

/* ML-KEM */
FN(jstring, mlkemKeygen)(JNIEnv *env, jobject self)
{ return call_object(env, "mlkemKeygen", "()" S); }
FN(jstring, mlkemEncapsulate)(JNIEnv *env, jobject self, jstring pkHex)
{ return call_object(env, "mlkemEncapsulate", "(" S ")" S, pkHex); }
FN(jstring, mlkemDecapsulate)(JNIEnv *env, jobject self, jstring ctHex, jstring skHex)
{ return call_object(env, "mlkemDecapsulate", "(" S S ")" S, ctHex, skHex); }
FN(jstring, mlkemKeygenBytes)(JNIEnv *env, jobject self)
{ return call_object(env, "mlkemKeygenBytes", "()" S); }
FN(jstring, mlkemDecapsulateBytes)(JNIEnv *env, jobject self, jstring ctHex, jbyteArray sk)
{ return call_object(env, "mlkemDecapsulateBytes", "(" S B ")" S, ctHex, sk); }

/* ML-DSA */
FN(jstring, mldsaKeygen)(JNIEnv *env, jobject self)
{ return call_object(env, "mldsaKeygen", "()" S); }
FN(jstring, mldsaSign)(JNIEnv *env, jobject self, jstring messageHex, jstring skHex)
{ return call_object(env, "mldsaSign", "(" S S ")" S, messageHex, skHex); }
FN(jint, mldsaVerify)(JNIEnv *env, jobject self, jstring messageHex, jstring sigHex, jstring pkHex)
{ return call_int(env, "mldsaVerify", "(" S S S ")I", messageHex, sigHex, pkHex); }
FN(jstring, mldsaKeygenBytes)(JNIEnv *env, jobject self)
{ return call_object(env, "mldsaKeygenBytes", "()" S); }
FN(jstring, mldsaSignBytes)(JNIEnv *env, jobject self, jstring messageHex, jbyteArray sk)
{ return call_object(env, "mldsaSignBytes", "(" S B ")" S, messageHex, sk); }

/* KDF chains, AEAD blobs and ratchet */
FN(jstring, kdfRootKey)(JNIEnv *env, jobject self, jstring rootKeyHex, jstring sharedSecretHex)
{ return call_object(env, "kdfRootKey", "(" S S ")" S, rootKeyHex, sharedSecretHex); }
FN(jstring, kdfChainKey)(JNIEnv *env, jobject self, jstring chainKeyHex)
{ return call_object(env, "kdfChainKey", "(" S ")" S, chainKeyHex); }
FN(jstring, aeadEncryptBlob)(JNIEnv *env, jobject self, jbyteArray key, jbyteArray plaintext, jbyteArray aad)
{ return call_object(env, "aeadEncryptBlob", "(" B B B ")" S, key, plaintext, aad); }
FN(jstring, aeadDecryptBlob)(JNIEnv *env, jobject self, jbyteArray key, jstring blobB64, jbyteArray aad)
{ return call_object(env, "aeadDecryptBlob", "(" B S B ")" S, key, blobB64, aad); }
FN(jstring, encodeEnvelope)(JNIEnv *env, jobject self, jstring eh, jstring eb, jstring kem, jstring hs)
{ return call_object(env, "encodeEnvelope", "(" S S S S ")" S, eh, eb, kem, hs); }
FN(jstring, ratchetEncrypt)(JNIEnv *env, jobject self, jstring sessionJson, jstring plaintext, jstring myIk, jlong nowMs)
{ return call_object(env, "ratchetEncrypt", "(" S S S "J)" S, sessionJson, plaintext, myIk, nowMs); }
FN(jstring, ratchetDecrypt)(JNIEnv *env, jobject self, jstring sessionJson, jstring envelopeHex, jstring theirIk, jstring myIk, jlong nowMs)
{ return call_object(env, "ratchetDecrypt", "(" S S S S "J)" S, sessionJson, envelopeHex, theirIk, myIk, nowMs); }

/* Mnemonic + identity */
FN(jstring, mnemonicGenerate)(JNIEnv *env, jobject self)
{ return call_object(env, "mnemonicGenerate", "()" S); }
FN(jbyteArray, mnemonicToSeed)(JNIEnv *env, jobject self, jstring phrase)
{ return call_object(env, "mnemonicToSeed", "(" S ")" B, phrase); }
FN(jbyteArray, mnemonicDeriveAllKeys)(JNIEnv *env, jobject self, jbyteArray seed64)
{ return call_object(env, "mnemonicDeriveAllKeys", "(" B ")" B, seed64); }
FN(jbyteArray, mnemonicDeriveKeypair)(JNIEnv *env, jobject self, jbyteArray identitySeed)
{ return call_object(env, "mnemonicDeriveKeypair", "(" B ")" B, identitySeed); }

/* Utilities */
FN(jstring, sha256Hex)(JNIEnv *env, jobject self, jbyteArray data)
{ return call_object(env, "sha256Hex", "(" B ")" S, data); }
FN(jstring, deriveV5Keys)(JNIEnv *env, jobject self, jstring messageKeyHex)
{ return call_object(env, "deriveV5Keys", "(" S ")" S, messageKeyHex); }

/* Migration bundles */
FN(jbyteArray, migrationSeal)(JNIEnv *env, jobject self, jbyteArray bundleCbor)
{ return call_object(env, "migrationSeal", "(" B ")" B, bundleCbor); }
FN(jbyteArray, migrationOpen)(JNIEnv *env, jobject self, jbyteArray payload)
{ return call_object(env, "migrationOpen", "(" B ")" B, payload); }
FN(jbyteArray, migrationSealFromJson)(JNIEnv *env, jobject self, jstring json)
{ return call_object(env, "migrationSealFromJson", "(" S ")" B, json); }
FN(jstring, migrationOpenToJson)(JNIEnv *env, jobject self, jbyteArray payload)
{ return call_object(env, "migrationOpenToJson", "(" B ")" S, payload); }
FN(jbyteArray, migrationPaginate)(JNIEnv *env, jobject self, jbyteArray payload)
{ return call_object(env, "migrationPaginate", "(" B ")" B, payload); }
FN(jbyteArray, migrationCollectorInit)(JNIEnv *env, jobject self)
{ return call_object(env, "migrationCollectorInit", "()" B); }
FN(jbyteArray, migrationCollectorAdd)(JNIEnv *env, jobject self, jbyteArray state, jbyteArray frame)
{ return call_object(env, "migrationCollectorAdd", "(" B B ")" B, state, frame); }
FN(jbyteArray, migrationSealFromJsonV2)(JNIEnv *env, jobject self, jstring json, jbyteArray recipientPk)
{ return call_object(env, "migrationSealFromJsonV2", "(" S B ")" B, json, recipientPk); }
FN(jstring, migrationOpenToJsonV2)(JNIEnv *env, jobject self, jbyteArray payload, jbyteArray recipientSk)
{ return call_object(env, "migrationOpenToJsonV2", "(" B B ")" S, payload, recipientSk); }

/* Peer binding + sender hint */
FN(jstring, computePeerBinding)(JNIEnv *env, jobject self, jstring ikA, jstring ikB)
{ return call_object(env, "computePeerBinding", "(" S S ")" S, ikA, ikB); }
FN(jstring, computeSenderHint)(JNIEnv *env, jobject self, jstring peerBinding, jstring senderIk)
{ return call_object(env, "computeSenderHint", "(" S S ")" S, peerBinding, senderIk); }
FN(jint, verifySenderHint)(JNIEnv *env, jobject self, jstring hint, jstring peerBinding, jstring senderIk)
{ return call_int(env, "verifySenderHint", "(" S S S ")I", hint, peerBinding, senderIk); }

/* Every result above is a Java object owned by the JVM, so there is nothing to free. */
FN(void, freeString)(JNIEnv *env, jobject self, jlong ptr)
{ (void)env; (void)self; (void)ptr; }
