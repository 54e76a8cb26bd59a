#!/usr/bin/perl
# Replaces each @macro/name in a res/ tree with the macro's text and drops the <macro> elements,
# which Debian's aapt2 does not know.
use strict; use warnings; use File::Find;
my $res = shift; my (%macro, @files);
find(sub { push @files, $File::Find::name if /\.xml$/ }, $res);
for my $f (@files) {
  open my $in, '<', $f or die; local $/; my $t = <$in>; close $in;
  while ($t =~ m{<macro\s+name="([^"]+)"\s*>\s*(.*?)\s*</macro>}sg) { $macro{$1} = $2 }
}
exit 0 unless %macro;
for my $f (@files) {
  open my $in, '<', $f or die; local $/; my $t = <$in>; close $in;
  my $o = $t;
  $t =~ s{^[ \t]*<macro\s+name="[^"]+"\s*>.*?</macro>[ \t]*\n?}{}msg;
  $t =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge;
  next if $t eq $o;
  open my $out, '>', $f or die; print $out $t; close $out;
}
