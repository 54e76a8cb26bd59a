#!/usr/bin/perl
# Writes one R class per library package, holding the symbols of that library's R.txt with the
# values of the final R.txt (non-transitive, as the Android Gradle plugin does). A styleable whose
# child is a framework attribute that the link framework lacks (stripped, e.g. android:lStar) is
# rebuilt with that attribute's public id from the library's R.txt, so the runtime can fill it.
use strict; use warnings;
my ($final, $out, $exploded) = @ARGV;
sub read_r {
  my ($f, %r) = @_;
  open my $in, '<', $f or return {};
  while (<$in>) { $r{"$2 $3"} = [$1, $4] if /^(int(?:\[\])?) (\w+) (\w+) (.*?)\s*$/ }
  close $in; return \%r;
}
sub ids { my $v = shift; $v =~ s/[{}\s]//g; return [grep { length } split /,/, $v] }
my $fin = read_r($final);
my (%pkg, $missing);
opendir my $d, $exploded or die; my @libs = sort grep { !/^\./ } readdir $d; closedir $d;
for my $lib (@libs) {
  my $r = read_r("$exploded/$lib/R.txt"); next unless %$r;
  open my $m, '<', "$exploded/$lib/AndroidManifest.xml" or next; local $/; my $mf = <$m>; close $m;
  my ($p) = $mf =~ /package="([^"]+)"/ or next;
  $pkg{$p}{$_} = $r->{$_} for keys %$r;
}
for my $p (sort keys %pkg) {
  my $syms = $pkg{$p}; my %val;
  # styleables first: a rebuilt array changes its children's indices
  for my $k (grep { /^styleable / && $syms->{$_}[0] eq 'int[]' } keys %$syms) {
    my $name = (split / /, $k)[1];
    my @children = grep { /^styleable \Q$name\E_/ && $syms->{$_}[0] eq 'int' } keys %$syms;
    my $libarr = ids($syms->{$k}[1]);
    # only true children: index within the library's array
    @children = grep { $syms->{$_}[1] =~ /^\d+$/ && $syms->{$_}[1] < @$libarr } @children;
    my @lost = grep { !exists $fin->{$_} } @children;
    if (!exists $fin->{$k} || !@lost) {
      $val{$k} = exists $fin->{$k} ? $fin->{$k}[1] : '{ }';
      $val{$_} = exists $fin->{$_} ? $fin->{$_}[1] : 0 for @children;
      next;
    }
    my $finarr = ids($fin->{$k}[1]);
    my %id; $id{$_} = $finarr->[$fin->{$_}[1]] for grep { exists $fin->{$_} } @children;
    $id{$_} = $libarr->[$syms->{$_}[1]] for grep { $libarr->[$syms->{$_}[1]] =~ /^0x01/ } @lost;
    my %seen; my @arr = sort { hex($a) <=> hex($b) } grep { !$seen{$_}++ } (@$finarr, values %id);
    my %at; @at{@arr} = (0 .. $#arr);
    $val{$k} = '{ ' . join(', ', @arr) . ' }';
    $val{$_} = exists $id{$_} ? $at{$id{$_}} : 0 for @children;
  }
  for my $k (keys %$syms) {
    next if exists $val{$k};
    $val{$k} = exists $fin->{$k} ? $fin->{$k}[1] : ($syms->{$k}[0] eq 'int[]' ? '{ }' : 0);
    $missing++ unless exists $fin->{$k};
  }
  my %types; for my $k (keys %val) { my ($t, $n) = split / /, $k; $types{$t}{$n} = $val{$k} }
  (my $dir = $p) =~ s{\.}{/}g; $dir = "$out/$dir"; system('mkdir', '-p', $dir);
  open my $o, '>', "$dir/R.java" or die;
  print $o "package $p;\n\npublic final class R {\n";
  for my $t (sort keys %types) {
    print $o "  public static final class $t {\n";
    for my $n (sort keys %{$types{$t}}) {
      my $v = $types{$t}{$n};
      print $o $v =~ /^\{/ ? "    public static final int[] $n = $v;\n" : "    public static final int $n = $v;\n";
    }
    print $o "  }\n";
  }
  print $o "}\n"; close $o;
}
print STDERR "gen-r: ", scalar(keys %pkg), " library R classes, ", ($missing // 0), " symbols missing from the link (0)\n";
