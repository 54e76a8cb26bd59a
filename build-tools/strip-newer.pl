#!/usr/bin/perl
# Drops from a library's res/ tree what the framework-res.apk of API LEVEL lacks: folders
# qualified -vNN above LEVEL, and attributes of newer platforms (android:lStar, API 31).
use strict; use warnings; use File::Find; use File::Path qw(remove_tree);
my ($level, $res) = @ARGV;
opendir my $d, $res or die; my @dirs = grep { !/^\./ } readdir $d; closedir $d;
for my $dir (@dirs) {
  remove_tree("$res/$dir") if $dir =~ /-v(\d+)(?:-|$)/ && $1 > $level;
}
exit 0 if $level >= 31;
my @files; find(sub { push @files, $File::Find::name if /\.xml$/ }, $res);
for my $f (@files) {
  open my $in, '<', $f or die; local $/; my $t = <$in>; close $in;
  my $o = $t;
  $t =~ s{\s+android:lStar="[^"]*"}{}g;
  $t =~ s{^[ \t]*<attr name="android:lStar"\s*/>[ \t]*\n?}{}mg;
  $t =~ s{^[ \t]*<item name="android:lStar">[^<]*</item>[ \t]*\n?}{}mg;
  next if $t eq $o;
  open my $out, '>', $f or die; print $out $t; close $out;
}
