/*
 * Holds rules already sorted by type, one mutable list per rule kind, so each list can be handed
 * to the backend for that kind. ArmrRules creates a fresh instance for every apply, fills it while
 * classifying, then reads the lists once under its lock. The fields are package-visible and have
 * no guarding of their own.
 */
package valvirel.core.policy;

import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;

import java.util.ArrayList;
import java.util.List;

final class ArmrPolicy {

  final List<ArmrDns> dnsRules = new ArrayList<>();

  final List<ArmrFileSystem> filesystemRules = new ArrayList<>();

  final List<ArmrHttp> httpRules = new ArrayList<>();

  final List<ArmrLibrary> libraryRules = new ArrayList<>();

  final List<ArmrMarshal> marshalRules = new ArrayList<>();

  final List<ArmrPatch> patchRules = new ArrayList<>();

  final List<ArmrProcess> processRules = new ArrayList<>();

  final List<ArmrSanitization> sanitizationRules = new ArrayList<>();

  final List<ArmrSocket> socketRules = new ArrayList<>();

  final List<ArmrSql> sqlRules = new ArrayList<>();

  final List<RapidPatch> rapidPatches = new ArrayList<>();
}
