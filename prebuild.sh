#!/usr/bin/env bash
# Run before mvn (again after mvn clean): puts the androidx aars' classes where Maven finds them
# and compiles the resources with Debian's aapt into target/app.ap_ and their R classes.
set -euo pipefail
cd "$(dirname "$0")"
repo=~/.m2/repository
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
mvnq() { mvn -q -B "$@"; }

# 1. A build extension that gives the aar type a jar on the classpath.
if [ ! -f "$repo/local/build/aar-handler/1/aar-handler-1.jar" ]; then
  mkdir -p "$tmp/ext/META-INF/plexus"
  cat > "$tmp/ext/META-INF/plexus/components.xml" <<'EOF'
<component-set><components><component>
  <role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
  <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
  <configuration><type>aar</type><extension>jar</extension><language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
EOF
  (cd "$tmp/ext" && jar cf ../aar-handler.jar META-INF)
  (cd "$tmp" && mvnq install:install-file -Dfile=aar-handler.jar -DgroupId=local.build -DartifactId=aar-handler -Dversion=1 -Dpackaging=jar)
fi

# 2. The aars in the dependency graph.
mkdir -p target
mvnq org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile=target/tree.txt
aars=()
for coords in $(sed -E 's/^[-+|\\ ]*//' target/tree.txt | tail -n +2 | cut -d: -f1,2,4 | sort -u); do
  IFS=: read -r g a v <<< "$coords"
  pom="$repo/${g//.//}/$a/$v/$a-$v.pom"
  [ -f "$pom" ] || { echo "missing POM $pom" >&2; exit 1; }
  grep -q '<packaging>aar</packaging>' "$pom" && aars+=("$g:$a:$v")
done

# 3. Their .aar files, each one's classes.jar beside it as the jar, and its resources under target/aar.
deps=""
for c in "${aars[@]}"; do
  IFS=: read -r g a v <<< "$c"
  deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
  deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
cat > "$tmp/pom.xml" <<EOF
<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>t</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>
EOF
(cd "$tmp" && mvnq org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve)
rm -rf target/aar target/gen && mkdir -p target/aar target/gen target/classes
res=() packages=()
for c in "${aars[@]}"; do
  IFS=: read -r g a v <<< "$c"
  dir="$repo/${g//.//}/$a/$v" out="target/aar/$g.$a"
  mkdir -p "$out"
  unzip -q -o "$dir/$a-$v.aar" 'classes.jar' 'res/*' R.txt AndroidManifest.xml -d "$out" 2>/dev/null || true
  if [ -f "$out/classes.jar" ]; then cp "$out/classes.jar" "$dir/$a-$v.jar"; else cp "$dir/$a-$v.aar" "$dir/$a-$v.jar"; fi
  if [ -d "$out/res" ]; then
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E '/android:lStar/d; s/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$out/res")
  fi
  [ -s "$out/R.txt" ] && packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
done

# 4. Resources: the app's R.java is given, the libraries' R classes are compiled here.
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.ap_
rm target/gen/com/cymenex/bookrag/R.java
javac -nowarn -d target/classes $(find target/gen -name '*.java')
