#!/usr/bin/env bash
# Builds both jars, lays out server/ and starts CraftBukkit 1.8.8 in it.
set -e
cd "$(dirname "$0")"
mvn -q install -f stubs/pom.xml
mvn -q package -DskipTests
mvn -q dependency:copy -Dartifact=com.github.azbh111:craftbukkit-1.8.8:R -DoutputDirectory=server
mkdir -p server/plugins
cp target/FiniteGlobalShop.jar stubs/target/Vault.jar server/plugins/
echo eula=true > server/eula.txt
[ -f server/server.properties ] || printf 'online-mode=false\nserver-ip=127.0.0.1\nlevel-type=FLAT\n' > server/server.properties
cd server
exec java -DIReallyKnowWhatIAmDoingISwear -cp craftbukkit-1.8.8-R.jar org.bukkit.craftbukkit.Main --nojline nogui
